/*
 * Tests TextWrapper's line wrapping and DigitImageRenderer's number drawing with the emulator's
 * fonts and images.
 */
package com.pelvoza.J2ME;

import static app.bubbles.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** TextWrapper and DigitImageRenderer, with the emulator's fonts and images. */
public class TextAndDigitsTest
{
  /**
   * Each digit is a W by H cell.
   */
  static final int W = 3, H = 4;

  @BeforeClass
  public static void startEmulator() throws Exception
  {
    start(0);
  }

  @Test
  public void wrapsWordsToTheWidth()
  {
    Font font = Font.getDefaultFont();
    assertEquals(0, TextWrapper.wrapText(font, "", 100, ' ').length);
    assertEquals(0, TextWrapper.wrapText(font, "   ", 100, ' ').length);
    // The double space does not create an empty word, and the width fits exactly "aa bb".
    assertArrayEquals(new String[] {"aa bb", "cc"},
        TextWrapper.wrapText(font, "aa  bb cc", font.stringWidth("aa bb"), ' '));
    // A word wider than the width gets a line of its own.
    assertArrayEquals(new String[] {"a", "wordthatiswide", "b"},
        TextWrapper.wrapText(font, "a wordthatiswide b", font.stringWidth("wordthat"), ' '));
    // A leading separator is dropped, and the separator given is used to rejoin words.
    assertArrayEquals(new String[] {"x,y"}, TextWrapper.wrapText(font, ",x,y", 100, ','));
  }

  static int colour(int digit)
  {
    // Each digit gets its own grey, so a sampled pixel tells which digit was drawn: digit 2 is
    // 0x303030.
    return 0x101010 * (digit + 1);
  }

  /** An image of the digits from first on, side by side. */
  static Image digits(int first, int count)
  {
    int[] rgb = new int[count * W * H];
    for (int i = 0; i < rgb.length; i++)
    {
      // A row is count*W pixels wide, so column i % (count*W) divided by W gives the cell: with
      // count 10, pixel 7 is in cell 2.
      rgb[i] = colour(first + i % (count * W) / W);
    }
    return Image.createRGBImage(rgb, count * W, H, false);
  }

  /** The digits drawn in a row from (x, y), read back by their colours. */
  static String read(Image image, int x, int y, int count)
  {
    String digits = "";
    for (int i = 0; i < count; i++)
    {
      // Samples one pixel inside each cell and inverts colour: 0x303030 / 0x101010 - 1 gives 2.
      digits += pixel(image, x + i * W + 1, y + 1) / 0x101010 - 1;
    }
    return digits;
  }

  @Test
  public void oneStripDrawsAsTenImagesPaddedAndAnchored()
  {
    Image[] ten = new Image[10];
    for (int d = 0; d < 10; d++)
    {
      ten[d] = digits(d, 1);
    }
    // One strip of ten digits and ten separate images must give the same pixels.
    DigitImageRenderer[] renderers = {new DigitImageRenderer(new Image[] {digits(0, 10)}), new DigitImageRenderer(ten)};
    for (DigitImageRenderer renderer : renderers)
    {
      Image target = Image.createImage(60, 40);
      Graphics g = target.getGraphics();
      // Padding to 5 digits gives "00042" and a returned width of 5*W.
      assertEquals(5 * W, renderer.drawNumber(42, 0, 0, g, Graphics.TOP | Graphics.LEFT, true, 5));
      assertEquals("00042", read(target, 0, 0, 5));
      assertEquals(0xffffff, pixel(target, 5 * W + 1, 1));

      // A bottom-right anchor at (60, 20) puts three digits from x=51 to 59 and y=16 to 19.
      renderer.drawNumber(907, 60, 20, g, Graphics.BOTTOM | Graphics.RIGHT);
      assertEquals("907", read(target, 60 - 3 * W, 20 - H, 3));
      renderer.drawNumber(0, 30, 30, g, Graphics.VCENTER | Graphics.HCENTER);
      assertEquals("0", read(target, 30 - W / 2, 30 - H / 2, 1));

      // With no Graphics, the call still returns the width; zero takes one cell.
      assertEquals(W, renderer.drawNumber(0, 0, 0, null, Graphics.TOP | Graphics.LEFT, false));
      assertEquals(7 * W, renderer.drawNumber(123456789, 0, 0, null, Graphics.TOP | Graphics.LEFT, false));
    }
  }
}
