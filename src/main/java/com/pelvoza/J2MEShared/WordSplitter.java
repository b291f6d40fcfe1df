package com.pelvoza.J2MEShared;

import java.util.Vector;

/**
 * Splits a text into its words.
 */
public class WordSplitter
{
	/**
	 * The words, without separators. Separators in a row give no empty words, so a text with no
	 * words gives an empty array.
	 */
	public String[] tokens;

	public WordSplitter(
			String text,
			char   separator)
	{
		Vector words = new Vector();
		int    start = 0;

		for (int i = 0; i <= text.length(); i++)
		{
			// The end of the text closes the last word as a separator would.
			if (i == text.length() || text.charAt(i) == separator)
			{
				if (i > start) words.addElement(text.substring(start, i));
				start = i + 1;
			}
		}

		tokens = new String[words.size()];
		words.copyInto(tokens);
	}
}
