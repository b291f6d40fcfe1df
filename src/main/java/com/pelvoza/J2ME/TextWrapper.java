package com.pelvoza.J2ME;

import com.pelvoza.J2MEShared.WordSplitter;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper {

	/**
	 * Wraps the specified string ({@code text}) to multiple lines of given maximum
	 * {@code width} in pixels. Words are separated by the given {@code separator} token. The
	 * {@code width} is measured using the given {@code font}, which should be equal to the font
	 * used for drawing the text. The length of the returned array is equal to the number of
	 * resulting wrapped lines.
	 * 
	 * @param font
	 *            The font that will be used for drawing.
	 * @param text
	 *            The string to be wrapped.
	 * @param width
	 *            The maximum line width in pixels.
	 * @param separator
	 *            The character that will separate words in string to be wrapped.
	 * @return An array of Strings constructed from the <code>text</code> parameter.
	 */
	public static String[] wrapText (Font font, String text, int width,
			char separator)
	{
		// separate words from text
		String[] words = new WordSplitter (text, separator).tokens;
		// create a buffer for the wrapped lines
		Vector lines = new Vector (10, 10);
		// start processing words
		int i = 0, j = 0;
		String line;
		// No words gives an empty array.
		while (i < words.length) // loop until no more words
		{
			line = ""; // start from scratch
			// construct line of given maximum width from the words
			for (j = i; j < words.length; ++j)
			{
				String candidate = line;
				// The separator goes only between words, never before the first.
				if (line.length () > 0) candidate += separator;
				candidate += words[j];
				// break, if current width > max; a word wider than max still gets a line of its own
				if (font.stringWidth (candidate) > width && line.length () > 0)
				{
					lines.addElement (line); // store the line without the current word
					// The word that overflowed becomes the first word of the next line.
					i = j; // start next line from current word
					break;
				}
				line = candidate;
				// The last word always closes the final line, so no words are left unstored.
				if (j == words.length - 1) // buffer remaining words
				{
					lines.addElement (line); // store the last line
					i = words.length; // finish
					break;
				}
			}
		}
		// copy the buffer in an array
		String[] dst = new String[lines.size ()];
		lines.copyInto (dst);
		return dst;

	} // wrapText
}
