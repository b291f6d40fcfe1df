package app.bubbles;

import static app.bubbles.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;

/** The jobs with menus and messages from images; the host destroys the MIDlet. */
public class ImageMenusTest extends GameJobs
{
  @BeforeClass
  public static void startImageMenus() throws Exception
  {
    startGame(1);
  }

  void quit() throws Exception
  {
    Thread loop = (Thread) get(game, "gameThread");
    org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
    assertFalse(loop.isAlive());
  }
}
