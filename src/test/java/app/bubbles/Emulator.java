package app.bubbles;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game's start class on MicroEmulator's headless device and reaches into it. */
public class Emulator
{
  public static final String START_CLASS = "NorreNor.BubbleTotsMIDlet";

  /** Starts the start class with the properties of target/bubbles.jad, graphicalMenus replaced. */
  public static MIDlet start(int graphicalMenus) throws Exception
  {
    String jad = new String(Files.readAllBytes(new File("target/bubbles.jad").toPath()), "UTF-8");
    File file = File.createTempFile("bubbles", ".jad");
    file.deleteOnExit();
    Files.write(file.toPath(), jad.replaceAll("graphicalMenus: \\d", "graphicalMenus: " + graphicalMenus).getBytes("UTF-8"));
    Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", file.getPath(), START_CLASS});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
    return MIDletBridge.getCurrentMIDlet();
  }

  public static Canvas canvas()
  {
    return (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  /**
   * Holds the key of a game action until the condition holds, then releases it and waits for a
   * whole frame of the game to run after the release.
   */
  public static void press(int gameAction, Condition done) throws Exception
  {
    int keyCode = canvas().getKeyCode(gameAction);
    Object game = get(canvas(), "game");
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    try
    {
      waitFor(done);
    }
    finally
    {
      display.keyReleased(keyCode);
    }
    // The second frame to start after the release sees that the first has ended.
    for (int i = 0; i < 2; i++)
    {
      Object frame = get(game, "lastUpdateTime");
      waitFor(() -> get(game, "gameThread") == null || !frame.equals(get(game, "lastUpdateTime")));
    }
  }

  /** Sets an application property as if the JAD held it. */
  public static void setAppProperty(String key, String value) throws Exception
  {
    ((Manifest) get(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes().putValue(key, value);
  }

  /** Paints the canvas into a new image of its size. */
  public static Image paint(Object game)
  {
    Image image = Image.createImage(canvas().getWidth(), canvas().getHeight());
    ((BubbleGameCanvas) game).paint(image.getGraphics());
    return image;
  }

  public static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  public interface Condition
  {
    boolean holds() throws Exception;
  }

  public static void waitFor(Condition condition) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** A field of the object, private or not, from its class or a superclass. */
  public static Object get(Object object, String name) throws Exception
  {
    return field(object, name).get(object);
  }

  public static int getInt(Object object, String name) throws Exception
  {
    return ((Integer) get(object, name)).intValue();
  }

  public static void set(Object object, String name, Object value) throws Exception
  {
    field(object, name).set(object, value);
  }

  private static Field field(Object object, String name) throws Exception
  {
    for (Class c = object.getClass(); ; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
        if (c.getSuperclass() == null)
        {
          throw e;
        }
      }
    }
  }
}
