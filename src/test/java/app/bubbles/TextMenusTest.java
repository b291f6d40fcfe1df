package app.bubbles;

import static app.bubbles.Emulator.*;

import org.junit.BeforeClass;

/** The jobs with menus and messages from resource.txt; Quit from the menu. */
public class TextMenusTest extends GameJobs
{
  @BeforeClass
  public static void startTextMenus() throws Exception
  {
    startGame(0);
  }

  void quit() throws Exception
  {
    choose(3);
    waitFor(() -> ((Boolean) get(midlet, "destroyed")).booleanValue());
  }
}
