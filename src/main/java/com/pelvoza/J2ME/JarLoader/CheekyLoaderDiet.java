package com.pelvoza.J2ME.JarLoader;

import com.pelvoza.J2MEShared.ckyLoader;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Loads PNG images from the jar in numbered groups, a slice at a time within a time budget.
 */
public class CheekyLoaderDiet
extends Thread
implements ckyLoader
{
	private MIDlet  midlet;

	protected String m_locale = "en";
	protected String m_resourcepath;
	protected String m_imagepath;

	/**
	 * setFlags only ORs in bits and never clears them. Bit 2 adds a leading zero to single-digit
	 * file numbers.
	 */
	private int     flags       = 1;
	protected Vector  m_imgFileNameList;  // (String)
	protected Vector  m_imgDataList;      // (byte[]{IDX_COUNT[0],IDX_GROUP[1],IDX_LOADED[2],IDX_FLAG[3]})

	private static final int TYPE_LONG      = 0;
	private static final int TYPE_LOW       = 1;
	private static final int TYPE_BYTE      = 2;
	private static final int TYPE_HIGH      = 3;
	private static final int TYPE_BOOL      = 4;

	private static final byte   IDX_COUNT       = 0;// number of images in group
	private static final byte   IDX_GROUP       = 1;// group id
	private static final byte   IDX_LOADED      = 2;// loaded state of each image
	private static final byte   IDX_FLAG        = 3;// 1 if the file name of the image is valid

	private static final byte STATE_PENDING   = 0;
	private static final byte STATE_DONE      = 1;

	/**
	 * Static, so group ids keep counting across all loader instances.
	 */
	private static int imageGroupCount=0;

	protected static final int DEFAULT_VECTSIZE     = 35;


	private static final String IMAGE_EXTENSION = ".png";

	private Image[][]   images;
	private int         currentGroup;
	private int         groupPosition;

	protected int   m_nImageFilesLoaded = 0;

	private boolean dirty;
	/**
	 * Static, so it is loaded at most once and shared by all instances.
	 */
	private static Image logo;

	public void init(
			Object	midlet)
	{
		this.midlet = (MIDlet)midlet;

		m_resourcepath  = this.midlet.getAppProperty("resourcepath");
		if (m_resourcepath == null  )   m_resourcepath = "/resource/";

		m_imagepath     = this.midlet.getAppProperty("imagepath");
		if (m_imagepath == null  )      m_imagepath = "images/";

		String localeSet = this.midlet.getAppProperty("locale");
		// Only a two-letter value is accepted. Otherwise the device locale is tried, and "en"
		// stays as the default.
		if (localeSet!=null && localeSet.length()==2 )
		{
			m_locale = localeSet;
		}
		else
		{
			localeSet = System.getProperty("microedition.locale");
			if (localeSet!=null && localeSet.length()==2 )
			{
				m_locale = localeSet;
			}
		}

		m_imgFileNameList           = new Vector(DEFAULT_VECTSIZE);
		m_imgDataList               = new Vector(DEFAULT_VECTSIZE);

		// first attempt to preload identifer to reduse time to display first visual
		try
		{
			if (logo==null  )
			{
				String logoPath = this.midlet.getAppProperty("logo");
				if (logoPath==null  )   logoPath = "/com/pelvoza/J2ME/images/cheekywireless.png";
				logo = Image.createImage(logoPath);
			}
		}
		catch(IOException ie)
		{
			System.out.println("CheekyLoaderDiet.init: Examplesoft logo not found!");
		}
	}

	public void setFlags(
			int   newflags)
	{
		this.flags |= newflags;
	}

	public int getFlags(
	)
	{
		return  flags;
	}

	/**
	 * Attempt to load the images that have been added using the addImage() methods.
	 * @param start_time    long The system time in milliseconds at which processing started.
	 * @param refresh_time  int The time in milliseconds after which it returns before everything is loaded.
	 * @return boolean  Indicates if all the data has been processed.
	 * Allow us to indicate when we are done or not, to allow for real time operation (ie processing real time, occasionaly getting a percentage).
	 */
	protected  boolean extractData(
			long        start_time,
			int         refresh_time)
	{
		if (images==null)
		{
			// Sized once, from the groups registered before the first call.
			images          = new Image[imageGroupCount][];
			currentGroup    = -1;
		}

		for(int i=m_nImageFilesLoaded;i<m_imgFileNameList.size();i++)
		{
			byte[] entry = (byte[])m_imgDataList.elementAt(i);

			// if they are in the same bank, dont create the array of Images again (0 based count)
			if (currentGroup != entry[IDX_GROUP]    )
			{
				currentGroup = entry[IDX_GROUP];
				images[currentGroup] = new Image[entry[IDX_COUNT]];
				groupPosition=0;
			}

			if (entry[IDX_FLAG] == STATE_DONE && entry[IDX_LOADED] == STATE_PENDING)
			{
				try
				{
					String fileName = (String)m_imgFileNameList.elementAt(i);
					System.out.println("Attempting to load " + fileName + " from jar file ");
					// The index is evaluated before createImage runs. A failed load therefore
					// still advances groupPosition and leaves that slot null.
					images[currentGroup][groupPosition++] = Image.createImage(fileName);
					entry[IDX_LOADED] = STATE_DONE;
				}
				catch(IOException io)
				{
					System.out.println("Load failed!");
				}
				// Counted even on failure, so progress can still reach 100.
				m_nImageFilesLoaded++;

				// The time is checked only after a load attempt.
				if((System.currentTimeMillis() - start_time) >= refresh_time)
				{
					// Return down to the calling process which will update the percent loaded.
					return  false;
				}
			}
			else
			{
				// no valid file name or already loaded
				entry[IDX_LOADED] = STATE_DONE; // so ready to advance
			}
		}

		return  true;
	}

	public boolean isEverythingComplete(
	)
	{
		// Integer percent, so 199 of 200 is still 99 and not complete.
		return  getPercent()==100;
	}

	public int getPercent(
	)
	{
		int stringCount     = m_imgFileNameList.size();
		int percentComplete = 0;

		if( stringCount != 0)
		{
			// Example: 7 of 20 loaded gives 35.
			percentComplete  = (m_nImageFilesLoaded * 100)/stringCount;
		}

		return percentComplete;
	}

	public int drawLoadingBar(
			Object  graphics,
			int     x,
			int     y   ,
			int     width,
			int     height,
			int     barColor)
	{
		Graphics g = (Graphics)graphics;

		int     percent  = getPercent();
		// Example: width 120 at 35 percent fills 42 px.
		int     draw_len = (width * (percent))/100;

		g.setColor(barColor);
		g.drawRect(x, y, width, height);
		g.fillRect(x, y, draw_len, height);

		return percent;
	}

	private String buildFileName(
			String  filename,
			int     count,
			int     n,
			boolean localized)
	{
		String fn = "";
		String code = "";

		if (localized)   code = getLocale();
		if (code.length() != 0) code = code + "/";

		fn = m_resourcepath + m_imagepath + code + filename;

		// Numbers are appended only for groups of more than one. They start at 0. Example:
		// "bubble", count 12, n 3 with bit 2 set gives /resource/images/bubble03.png, and with the
		// locale, /resource/images/en/bubble03.png.
		if (count > 1)
		{
			if (n < 10  )
			{
				// leading zero flag
				if ( (flags & 2) != 0)
				{
					fn += '0';
				}
			}
			fn += n;
		}

		fn += IMAGE_EXTENSION;

		      return  fn;
	}

	public int addImage(
			String  filename,
			int     count,
			boolean localized)
	{
		dirty = false;
		// The returned id indexes the array from getMedia(). Count and group are stored as bytes,
		// so both must stay below 128.
		int group = imageGroupCount;

		for(int i=0;i<count;i++)
		{
			String fn = buildFileName(filename, count, i, localized);

			m_imgFileNameList.addElement(fn);

			byte[] entry = new byte[4];
			entry[IDX_COUNT] = (byte)count;
			entry[IDX_GROUP] = (byte)group;
			entry[IDX_LOADED] = STATE_PENDING;

			if( fn==null || fn.compareTo("null")==0 || fn.compareTo("")==0)
			{
				entry[IDX_FLAG] = STATE_PENDING;
			}
			else
			{
				entry[IDX_FLAG] = STATE_DONE;
			}

			m_imgDataList.addElement(entry);
		}

		imageGroupCount++;
		return  group;
	}

	public int addImage  (
			String filename,
			int     count)
	{
		return  addImage(filename, count, false);
	}


	public int addImage  (
			String  filename,
			boolean localized)
	{
		return  addImage(filename, 1, localized);
	}

	public int addImage  (
			String  filename)
	{
		return  addImage(filename, false);
	}


	public void replaceImage(String filename,   int id, boolean localized)
	{
	}

	public void replaceImage(String filename,   int id)
	{
	}

	public Object[][] getMedia(
	)
	{
		return  images;
	}

	public String[] getMedia(
			int	id)
	{
		// simply return null as CheekyLoaderDiet only supports images
		// text support is provided by CheekyLoaderDietText
		return  null;
	}

	/**
	 * Returns the logo for any identifier. It is null if loading it failed.
	 */
	public Object getPreloadedMedia(
			int     identifier)
	{
		// Always return the preloaded logo.
		return  CheekyLoaderDiet.logo;
	}

	public byte[] getRawBytes(
			int	identifier)
	{
		// simply return null as CheekyLoaderDiet only supports images
		return  null;
	}

	public boolean process(
			int     max_process_time)
	{
		boolean ret = false;
		try
		{
			long start_time = System.currentTimeMillis();

			// Derived classes do their processing in their extractData routine.
			if (! isEverythingComplete())
			{
				// Returns false while work remains. Any Throwable also gives false.
				ret = extractData(start_time, max_process_time);
			}
			else    ret = true;
		}
		catch(Throwable t)
		{
			System.out.println("CheekyLoaderDiet Thread Threw an error!");
			t.printStackTrace();
			ret = false;
		}

		return ret;
	}

	public int addString  (
			String	filename,
			boolean	skipEmptyLines,
			boolean keepRawBytes,
			boolean splitIntoLines,
			String	domain,
			int     id  )
	{
		return  -1;
	}

	public int addString  (
			String	filename,
			boolean	skipEmptyLines,
			String	domain)
	{
		return  -1;
	}

	public int addString  (
			String	filename,
			boolean	skipEmptyLines)
	{
		return  -1;
	}

	public int addString  (
	)
	{
		return  -1;
	}

	public String getLocale(
	)
	{
		return  m_locale;
	}

	public String getPath(
			int	which)
	{
		     // 0 selects the resource path and 1 the image path. Anything else gives null.
		     if (which == 0	)   return  m_resourcepath  ;
		else if (which == 1   )   return  m_imagepath    ;
		else                            return null;
	}

	public void setSoundBank(
			Object  sndBank)
	{
	}

	public Object getSoundBank(
	)
	{
		return  null;
	}

	public int addSound  (
			String		 filename,
			int      fs)
	{
		return -1;
	}
}
