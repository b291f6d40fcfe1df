package com.pelvoza.J2ME.JarLoader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The CheekyLoaderDietText class extends CheekyLoaderDiet and offers all of its functionality.
 * In additional it also provides string support.
 */
public class CheekyLoaderDietText
extends CheekyLoaderDiet
{
	public  static final int NEW_ENTRY  = -1;

	private	byte[]            buffer;

	private int stringCount		    = 0;

	private static final char NEWLINE = '\n';
	private static final char CARRIAGE_RETURN = '\r';

	private Vector  stringPaths;
	private Vector  stringFlags;
	private Vector  rawData;     // (byte[])
	private Vector  stringLines; // (String[])
	protected int loadedStrings = 0;

	private int FLAG_SKIP_BLANK	= 0x0001;
	private int FLAG_KEEP_RAW	= 0x0002;
	private int FLAG_SPLIT_LINES	= 0x0004;
	private int FLAG_LOADED		= 0x0008;

	public void init(
			Object	midlet)
	{
		super.init(midlet);

		stringPaths     = new Vector(DEFAULT_VECTSIZE);
		stringFlags     = new Vector(DEFAULT_VECTSIZE);
		rawData         = new Vector(DEFAULT_VECTSIZE);
		stringLines     = new Vector(DEFAULT_VECTSIZE);
	}

	public int getPercent(
	)
	{
		// Progress counts images and strings together.
		int stringCount     = m_imgFileNameList.size() + stringPaths.size();
		int percentComplete = 0;

		if( stringCount != 0)
		{
			percentComplete  = ((m_nImageFilesLoaded + loadedStrings) * 100)/stringCount;
		}

		return percentComplete;
	}

	public int addString  (
			String		filename,
			boolean	skipEmptyLines,
			boolean keepRawBytes,
			boolean splitIntoLines,
			String	domain,
			int     id  )
	{
		// A null domain means the locale. An empty domain adds no subfolder. String paths skip the
		// image path.
		if (domain==null            )
		{
			domain = getLocale();
		}

		String fn = "";
		if (filename!=null)
		{
			fn += m_resourcepath;

			if (domain.compareTo("") != 0   )
			{
				fn += (domain + '/');
			}

			fn += filename;
		}

		int flags=0;
		flags |= skipEmptyLines          ? FLAG_SKIP_BLANK    : 0;
		flags |= keepRawBytes ? FLAG_KEEP_RAW   : 0;
		flags |= splitIntoLines      ? FLAG_SPLIT_LINES : 0;

		// NEW_ENTRY appends. Any other id must already exist. Replacing clears the loaded data and
		// stops counting it as loaded, so the next extractData reloads it.
		if (id==NEW_ENTRY)
		{
			stringPaths.addElement(fn);
			stringFlags.addElement(new int[]{flags});
			rawData.addElement(null);
			stringLines.addElement(null);

			id = stringPaths.size()-1; // get the new id we just added to ourselves.
			System.out.println("Added string : " + fn);

		}
		else
		{
			if ((((int[])stringFlags.elementAt(id))[0] & FLAG_LOADED) != 0) loadedStrings--;

			stringPaths.setElementAt(fn, id);
			stringFlags.setElementAt(new int[]{flags}, id);
			rawData.setElementAt(null, id);
			stringLines.setElementAt(null, id);

			System.out.println("Replaced string : " + fn + " at index " + id);
		}

		return  id;
	}

	public int addString  (
			String	filename,
			boolean	skipEmptyLines,
			String	domain)
	{
		// split lines for array processing, raw bytes not kept
		return  addString(filename, skipEmptyLines, false, true,  domain, NEW_ENTRY);
	}

	public int addString  (
			String	filename,
			boolean	skipEmptyLines)
	{
		// split lines for array processing, raw bytes not kept
		return  addString(filename, skipEmptyLines, false, true,  null  , NEW_ENTRY);
	}

	public int addString  (
	)
	{
		// default for generic boot/configuration file resource.txt (ie prefer array processing externally).
		return  addString("resource.txt",           true, false, true,  null, NEW_ENTRY);
	}

	/**
	 * Attempt to load the images and then the strings that have been added using the addString() methods.
	 * @param start_time    long The system time in milliseconds at which processing started.
	 * @param refresh_time  int The time in milliseconds after which it returns before everything is loaded.
	 * @return boolean  Indicates if all the data has been processed.
	 * Allow us to indicate when we are done or not, to allow for real time operation (ie processing real time, occasionaly getting a percentage).
	 */
	protected boolean extractData(
			long start_time,
			int refresh_time)
	{
		// Strings are read only after every image has been processed.
		if( !super.extractData(start_time, refresh_time) ) return false;

		for (int i=0; i<stringPaths.size(); i++)
		{
			// Entries not loaded yet, including ones that failed, are attempted again on later
			// calls.
			if ((((int[])stringFlags.elementAt(i))[0] & FLAG_LOADED) == 0)
			{
				String path = (String)stringPaths.elementAt(i);

				InputStream is = null;

				try
				{
					System.out.println("Attempting load "+ path + " from jar file");
					is = getClass().getResourceAsStream(path);
					if (is == null) throw new IOException(path);
					DataInputStream data = new DataInputStream(is);

					// now read the contents

					buffer = new byte[2048]; // for reading, doubled whenever a resource fills it

					int pos = 0, b = 0;
					while((b=data.read()) != -1)
					{
						if (pos == buffer.length)
						{
							byte[] grown = new byte[pos * 2];
							System.arraycopy(buffer, 0, grown, 0, pos);
							buffer = grown;
						}
						buffer[pos++] = (byte)b;
					}

					data.close();
					data = null;

					// copy the exact amount read into new array
					byte[] buf = new byte[pos]; // for reading
					System.arraycopy(buffer, 0, buf, 0, buf.length);

					int[] flags = (int[])stringFlags.elementAt(i);

					if ((flags[0] & FLAG_SPLIT_LINES) != 0)
					{
						// store a split list of string for html processing
						String [] lines = splitLines(buf, (flags[0] & FLAG_SKIP_BLANK) != 0);

						stringLines.setElementAt(lines, i);
					}
					if ((flags[0] & FLAG_KEEP_RAW) != 0)
					{
						rawData.setElementAt(buf, i);
					}

					// Counted whatever the flags, so progress advances even when nothing is
					// stored.
					flags[0] |= FLAG_LOADED;
					loadedStrings++;
				}
				catch(IOException io)
				{
					System.out.println("Couldnt load "+ path + " from jar file");
				}

				// After procesing each resource all the resource, check if we need to return with out progress.
				if((System.currentTimeMillis() - start_time) >= refresh_time)
				{
					// Return down to the calling process which will update the progress counts.
					return  false;
				}
			}
		}



		return  true;
	}

	private String[] splitLines(
			byte[]  raw,
			boolean removeBlankLines)
	throws IOException
	{
		// [0xFE] + [0xFF] mark big endian unicode
		boolean unicode = (raw.length >= 2 && raw[0]==(byte)0xFE && raw[1]==(byte)0xFF);

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw));
		Vector lines = new Vector();
		String line;
		for(int i=0; (line=readLine(dis, unicode))!=null; i++)
		{
			// need to first line because of BOM cruft !!!
			if (i == 0 && line.length()>=2 && line.charAt(0)=='\ufeff' )
			{
				// In 16-bit mode the mark is read as U+FEFF at the start of line 0.
				line = line.substring(1, line.length());
			}

			// Lines are already trimmed, so a blank line is normally empty.
			if (removeBlankLines                               &&
				(line.length() == 0                ||
				 line.charAt(0) == NEWLINE     ||
				 line.charAt(0) == CARRIAGE_RETURN))
			{
				// skip blank line
			}
			else if (line!=null)
			{
				lines.addElement(line);
			}
		}

		// flatten to string array
		String[] str = new String[lines.size()];
		int k=0, j=0;
		while( k < str.length )
		{
			String lin = (String)lines.elementAt(j);
			System.out.println(j + ")" + lin);
			str[k++] = lin;

			j++;
		}

		// close resources

		dis.close();
		dis = null;

		return str;
	}

	private String readLine(
			DataInputStream dis,
			boolean isunicode)
	{
		String line = "";
		try
		{
			char c = 0;

			// A NUL character also ends a line.
			while( (c = readChar(dis, isunicode)) != CARRIAGE_RETURN &&
					c!=NEWLINE &&
					c != 0)
			{
				line += String.valueOf(c);
			}

			// Skips one more char after CR, taking it as the LF of a CRLF pair.
			if (c == CARRIAGE_RETURN) readChar(dis, isunicode);
			return line.trim();    // Trim whitespaces.
		}
		catch(IOException ie)
		{
			// The end of the data ends the last line too, when it has no newline after it.
			return (line.length() > 0) ? line.trim() : null;
		}
	}

	private char readChar(
			DataInputStream dis,
			boolean isunicode)
	throws IOException
	{
		if (isunicode)
		{
			return (char)dis.readChar();
		}
		else
		{
			return (char)dis.readUnsignedByte();
		}
	}

	public String[] getMedia (int id)
	{
		// Null until loaded, or when line splitting was not requested.
		return (String[])stringLines.elementAt(id);
	}

	public byte[] getRawBytes (int id)
	{
		return (byte[])rawData.elementAt(id);
	}
}
