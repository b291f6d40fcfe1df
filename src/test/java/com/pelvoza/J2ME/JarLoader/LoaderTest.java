/*
 * Checks CheekyLoaderDietText's image file naming, its locale choice, how it loads and splits text
 * files and keeps raw bytes, and its progress percent and loading bar. The MIDlet is started once
 * on the emulator, and each test makes a fresh loader from it. A test queues entries with addImage
 * or addString, then calls process until it returns true before reading results with getMedia or
 * getRawBytes.
 */
package com.pelvoza.J2ME.JarLoader;

import static app.bubbles.Emulator.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

/** The loader's rules, with the game's MIDlet on the emulator. */
public class LoaderTest
{
  /**
   * Shared by every test; each new loader is initialised with it.
   */
  static MIDlet midlet;

  @BeforeClass
  public static void startEmulator() throws Exception
  {
    midlet = start(0);
  }

  static CheekyLoaderDietText loader()
  {
    CheekyLoaderDietText loader = new CheekyLoaderDietText();
    loader.init(midlet);
    return loader;
  }

  /**
   * Calls process(200) at most 20 times, stopping when it returns true, and fails the test if the
   * loader never finishes.
   */
  static void load(CheekyLoaderDietText loader)
  {
    boolean done = false;
    for (int i = 0; i < 20 && !done; i++)
    {
      done = loader.process(200);
    }
    assertTrue(done);
  }

  @Test
  public void imageFileNamesGetNumbersLeadingZerosAndTheLocaleFolder()
  {
    CheekyLoaderDietText loader = loader();
    // The returned group index is where this group starts, and the next added image takes the next
    // index.
    int group = loader.addImage("bubble", 12, false);
    assertEquals(group + 1, loader.addImage("title"));
    loader.setFlags(2);
    // After setFlags(2), with the last argument true, this group's names gain the en folder and
    // two-digit numbers.
    loader.addImage("bubble", 12, true);
    String[] expected = {"/resource/images/bubble0.png", "/resource/images/bubble11.png",
        "/resource/images/title.png", "/resource/images/en/bubble00.png", "/resource/images/en/bubble10.png"};
    // Group one fills 0 to 11 and title is 12, so the second bubble group starts at 13 and its
    // eleventh name is at 23.
    int[] index = {0, 11, 12, 13, 23};
    for (int i = 0; i < index.length; i++)
    {
      assertEquals(expected[i], loader.m_imgFileNameList.elementAt(index[i]));
    }
  }

  @Test
  public void localeFromThePropertyElseFromTheDevice() throws Exception
  {
    setAppProperty("locale", "fr");
    assertEquals("fr", loader().getLocale());
    // A value of "french" is not taken, so the locale falls back to the microedition.locale
    // property.
    setAppProperty("locale", "french");
    System.setProperty("microedition.locale", "de");
    try
    {
      assertEquals("de", loader().getLocale());
    }
    finally
    {
      // Both settings are cleared so later tests start with the default, which is then checked to
      // be "en".
      System.clearProperty("microedition.locale");
      setAppProperty("locale", "");
    }
    assertEquals("en", loader().getLocale());
  }

  @Test
  public void stringsSplitSkipBlanksKeepRawBytesReplaceAndReloadUtf16() throws Exception
  {
    CheekyLoaderDietText loader = loader();
    int skipped = loader.addString("lines.txt", true, "test");
    int kept = loader.addString("lines.txt", false, true, true, "test", CheekyLoaderDietText.NEW_ENTRY);
    int replaced = loader.addString("lines.txt", true, "test");
    // Passing an existing index instead of NEW_ENTRY reuses that entry, so the same index comes
    // back.
    assertEquals(replaced, loader.addString("utf16.txt", true, true, false, "test", replaced));
    // Raw bytes exist only after process has read the file.
    assertNull(loader.getRawBytes(skipped));
    load(loader);
    assertEquals(100, loader.getPercent());

    assertArrayEquals(new String[] {"first", "second", "third", "no newline"}, loader.getMedia(skipped));
    assertArrayEquals(new String[] {"first", "", "second", "third", "", "no newline"}, loader.getMedia(kept));
    InputStream in = getClass().getResourceAsStream("/resource/test/lines.txt");
    byte[] raw = new byte[in.available()];
    in.read(raw);
    assertArrayEquals(raw, loader.getRawBytes(kept));
    // The utf16.txt replacement was kept as raw bytes and not split, so it has no lines.
    assertNull(loader.getMedia(replaced));
    assertEquals(24, loader.getRawBytes(replaced).length);

    // Replaced after loading, an entry is loaded again.
    assertEquals(skipped, loader.addString("utf16.txt", true, false, true, "test", skipped));
    // The reloaded entry takes one more process call to load; the call after that returns true.
    assertFalse(loader.process(0));
    assertTrue(loader.process(0));
    assertArrayEquals(new String[] {"Grüße", "zwei"}, loader.getMedia(skipped));

    // A missing file is left unloaded, and one longer than the first 2048 byte buffer is read whole.
    StringBuffer text = new StringBuffer();
    // 300 lines of "line N" and a newline make 2590 bytes: 70 for 0 to 9, 720 for 10 to 99 and
    // 1800 for 100 to 299.
    for (int i = 0; i < 300; i++)
    {
      text.append("line ").append(i).append('\n');
    }
    // The file is written next to lines.txt so the loader finds it under /resource/test.
    File dir = new File(getClass().getResource("/resource/test/lines.txt").toURI()).getParentFile();
    Files.write(new File(dir, "long.txt").toPath(), text.toString().getBytes());
    loader = loader();
    int missing = loader.addString("missing.txt", true, "test");
    int longer = loader.addString("long.txt", true, "test");
    load(loader);
    assertNull(loader.getMedia(missing));
    assertEquals("line 299", loader.getMedia(longer)[299]);
  }

  @Test
  public void percentCountsImagesAndStringsAndDrawsTheBar()
  {
    CheekyLoaderDietText loader = loader();
    // These four entries each count as a quarter of the total, so each process(0) call adds 25
    // percent.
    loader.addImage("title");
    loader.addImage("missing");
    loader.addString("lines.txt", true, "test");
    loader.addString();
    assertEquals(0, loader.getPercent());
    int[] percents = {25, 50, 75, 100};
    for (int i = 0; i < percents.length; i++)
    {
      assertFalse(loader.process(0));
      assertEquals(percents[i], loader.getPercent());
    }
    assertTrue(loader.process(0));
    Image[][] images = (Image[][]) loader.getMedia();
    // The last two groups are title and the missing image, whose slot stays null.
    assertEquals(176, images[images.length - 2][0].getWidth());
    assertNull(images[images.length - 1][0]);

    Image bar = Image.createImage(20, 10);
    // At 100 percent, the red fill covers the whole width of 10, so x=9 is red while x=15, outside
    // the bar, keeps the white of a new image.
    assertEquals(100, loader.drawLoadingBar(bar.getGraphics(), 0, 0, 10, 4, 0xff0000));
    assertEquals(0xff0000, pixel(bar, 9, 2));
    assertEquals(0xffffff, pixel(bar, 15, 2));
  }
}
