package com.pelvoza.J2MEShared;

/**
 * Loads a game's images, strings and sounds from the jar, a slice at a time.
 */
public interface ckyLoader
{
	/**
	 * Reads the paths and the locale from the MIDlet's properties and preloads the logo.
	 */
	public void init(
			Object	midlet);

	public int addImage(
			String  filename,
			int     count,
			boolean localized);

	public int addImage  (
			String  filename,
			boolean localized);

	public int addString  (
			String	filename,
			boolean	skipEmptyLines);

	public int addString  (
	);

	public int addSound  (
			String		 filename,
			int      fs);

	/**
	 * Loads for about max_process_time ms; true once everything is loaded.
	 */
	public boolean process(
			int     max_process_time);

	public Object[][] getMedia(
	);

	public String[] getMedia(
			int	id);

	public Object getPreloadedMedia(
			int     identifier);

	public int drawLoadingBar(
			Object  graphics,
			int     x,
			int     y   ,
			int     width,
			int     height,
			int     barColor);

	public Object getSoundBank(
	);
}
