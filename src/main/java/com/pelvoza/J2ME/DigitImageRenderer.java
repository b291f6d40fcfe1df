package com.pelvoza.J2ME;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>The DigitImageRenderer class provides functionality for drawing numbers with
 * image numbers for each digit.</p>
 * <p>The image scheme is flexible, but only a single image for all 10 digits or
 * 1 image each digits will work. For example, a single image could have the
 * digits 0-9 all in one image with width being 1/10th of the whole with.</p>
 */
public class DigitImageRenderer {

	private static final int DIGIT_COUNT = 10;

    // Array of images for each digit.
    private Image[] digitImages;
	// Width of each digit image.
	private int[] digitWidths;
	// Height of each digit image.
	private int digitHeight;
    // Digits of the number being drawn, most significant first.
    private byte[] digits;

	public DigitImageRenderer (Image[] dimg) {

		digitWidths = new int[DIGIT_COUNT];
		// Seven digit slots. Only the lowest seven decimal digits are taken from the number.
		digits = new byte[7];

		digitImages = dimg;

		// With one strip, each digit is a tenth of its width. Example: a 100 px strip gives 10 px
		// digits. Otherwise ten images are indexed by digit.
		if (digitImages.length == 1) {
			// In this case, there is a single image for all 10
			// digits, the width of the image is 10 times a single digit.

			int dw = digitImages[0].getWidth() / DIGIT_COUNT;
			for (int i = 0; i < DIGIT_COUNT; i++)
				digitWidths[i] = dw;
		} else // each digit is an image.
		{
			for (int i = 0; i < DIGIT_COUNT; i++)
				digitWidths[i] = digitImages[i].getWidth();
		}

		// Every digit is assumed to be as tall as the first image.
		digitHeight = digitImages[0].getHeight();
	}

    /**
	 * Draw or measure a number using the anchor position, padded with
	 * leading zeros to at least {@code limitDigits} digits.
	 *
	 * @return The width of the number in pixels.
	 */
	public int drawNumber (int number, int x, int y, Graphics g, int anchor,
			boolean draw, int limitDigits)
	{
		byte[] digs = digits;

		int remDigs = digs.length;
		// Fills from the last slot, so slot 0 holds the most significant digit.
		for (int i = remDigs - 1; i >= 0; i--)
		{
			digs[i] = (byte) (number % 10);
			number /= 10;
		}

		// Need to strip off leading zeros.
		int offset = 0;
		for (int i = 0; i < digs.length; i++)
		{
			if (digs[i] != 0) break;
			offset++;
		}
		// number now holds only what lay above the seventh digit. When none is left and no padding
		// was asked, one digit is kept so that 0 draws as "0".
		if (number == 0 && limitDigits == 0) limitDigits = 1;

		if (limitDigits > 0 && digs.length - offset < limitDigits)
		{
			// Pads with leading zeros. Example: 42 with limit 4 gives offset 3, drawing 0042.
			offset = digs.length - limitDigits;
		}

		remDigs = digs.length - offset;
		if (remDigs < limitDigits) remDigs = limitDigits;
		offset = digs.length - remDigs;

		// Need to adjust starting position.

		if ( (anchor & Graphics.BOTTOM) == Graphics.BOTTOM
			|| (anchor & Graphics.BASELINE) == Graphics.BASELINE) {
			// Images have no baseline, so BASELINE is handled like BOTTOM.
			y -= getDigitHeight ();
		}

		if ( (anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= measureDigits (digs, offset, remDigs);
		}

		if ( (anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x -= measureDigits (digs, offset, remDigs) / 2;
		}

		if ( (anchor & Graphics.VCENTER) == Graphics.VCENTER)
		{
			y -= getDigitHeight () / 2;
		}

		if (draw)
		{
			// Measuring never touches g, so g may be null when draw is false.
			return drawDigits (digs, offset, remDigs, x, y, g);
		}
		else
		{
			return measureDigits (digs, offset, remDigs);
		}
	}

    /**
	 * Draw or measure a number using the anchor position.
	 *
	 * @param number
	 *            The number to draw.
	 * @param x
	 *            The x position to start drawing at.
	 * @param y
	 *            The y position to start drawing at.
	 * @param g
	 *            The graphics object to draw to.
	 * @param anchor
	 *            The anchor point (i.e., TOP|LEFT or BOTTOM|HCENTER)
	 * @param draw
	 *            Whether the digits should actually be drawn, or if you just
	 *            want to measure the area it will take to draw them.
	 * @return The width of the number in pixels.
	 */
	public int drawNumber (int number, int x, int y, Graphics g, int anchor,
						   boolean draw)
	{
		return drawNumber (number, x, y, g, anchor, draw, 0);
	}

    /**
	 * Draw a number using the anchor position.
	 *
	 * @param number
	 *            The number to draw.
	 * @param x
	 *            The x position to start drawing at.
	 * @param y
	 *            The y position to start drawing at.
	 * @param g
	 *            The graphics object to draw to.
	 * @param anchor
	 *            The anchor point (i.e., TOP|LEFT or BOTTOM|HCENTER)
	 * @return The width of the rendered text.
	 */
	public int drawNumber (int number, int x, int y, Graphics g, int anchor)
	{
		return drawNumber (number, x, y, g, anchor, true);
	}

	/**
	 * The clip is saved because drawDigit narrows it in single-strip mode.
	 */
	private int drawDigits (byte[] digits, int offset, int length, int x, int y, Graphics g)
	{
		// Save the clip to restore it afterwards.
		int clipX = g.getClipX (), clipY = g.getClipY (), clipWidth = g.getClipWidth (),
				clipHeight = g.getClipHeight ();

		int dx = 0;
		// Draw each of the individual digits.
		for (int i = offset; i < offset + length; i++)
		{
			int w = drawDigit (digits[i], x, y, g);
			x += w;
			dx += w;
		}

		g.setClip (clipX, clipY, clipWidth, clipHeight);
		return dx;
	}

	private int measureDigits (byte[] digits, int offset, int length)
	{
		// Sum the widths of the digits.
		int dx = 0;
		for (int i = offset; i < offset + length; i++)
		{
			dx += digitWidths[digits[i]];
		}

		return dx;
	}

	private int getDigitHeight ()
	{
		return digitHeight;
	}

	private int drawDigit (byte value, int x, int y, Graphics g)
	{
		if (digitImages.length == 1)
		{
			// Single image.
			g.setClip (x, y, digitWidths[value], digitHeight);
			// Shifts the strip left by value widths so that only this digit falls inside the clip.
			// Example: digit 3 at 10 px is drawn at x-30.
			g.drawImage (digitImages[0], x - digitWidths[value] * value, y, Graphics.TOP |
					Graphics.LEFT);
		}
		else
		{
			g.drawImage (digitImages[value], x, y, Graphics.TOP | Graphics.LEFT);
		}

		return digitWidths[value];
	}
}
