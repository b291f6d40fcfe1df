/*
 * Drives the game end to end through the emulator, one job per test, on a single MIDlet shared by
 * all tests of a subclass. Tests run in name order, so each leaves the game on the title or the
 * menu for the next, and job09 ends the MIDlet last. The helpers read and set the game's private
 * fields by reflection. They press keys through Emulator.press, which returns only after a frame
 * has run past the release, so state read afterwards already reflects the key.
 */
package app.bubbles;

import static app.bubbles.Emulator.*;
import static org.junit.Assert.*;

import board.BubbleBoard;
import board.BubbleGrid;
import com.pelvoza.J2ME.CheekyMIDlet;
import com.pelvoza.J2MEShared.ckyLoader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the game, in the order a player meets them, on one running MIDlet. Each test starts
 * on the title or the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public abstract class GameJobs
{
  /**
   * Values of the game's currentScreen; help and credits each have a second page, at HELP + 1 and
   * CREDITS + 1.
   */
  static final int TITLE = 1, MENU = 2, GAME = 3, CREDITS = 4, HELP = 6;

  static MIDlet midlet;
  static Object game;

  static void startGame(int graphicalMenus) throws Exception
  {
    midlet = Emulator.start(graphicalMenus);
    game = get(midlet, "game");
    waitScreen(TITLE);
  }

  static int screen() throws Exception
  {
    return getInt(game, "currentScreen");
  }

  static void waitScreen(final int id) throws Exception
  {
    waitFor(() -> screen() == id);
  }

  static int menuSelection() throws Exception
  {
    return getInt(game, "menuSelection");
  }

  /** From the title or the menu, picks a menu item. */
  static void choose(int item) throws Exception
  {
    // From the title, fire goes to the menu first.
    if (screen() != MENU)
    {
      press(Canvas.FIRE, () -> screen() == MENU);
    }
    while (menuSelection() != item)
    {
      // The menu has four items, so stepping down from 3 wraps to 0; each press waits for the
      // selection to move.
      int next = (menuSelection() + 1) % 4;
      press(Canvas.DOWN, () -> menuSelection() == next);
    }
    // Choosing Quit stops the game loop instead of leaving the menu screen, so a null gameThread
    // also counts as done.
    press(Canvas.FIRE, () -> screen() != MENU || get(game, "gameThread") == null);
  }

  /** From a game, quits it with the dialog's Yes. */
  static void quitGame() throws Exception
  {
    // GAME_B opens the dialog (menuState 3), LEFT selects option 0 and fire returns to the title.
    press(Canvas.GAME_B, () -> menuState() == 3);
    press(Canvas.LEFT, () -> getInt(game, "selectedOption") == 0);
    press(Canvas.FIRE, () -> screen() == TITLE);
  }

  static int menuState() throws Exception
  {
    return getInt(game, "menuState");
  }

  /** The first row of the image that holds the colour, or -1. */
  static int firstRowWith(Image image, int colour)
  {
    // Rows are scanned from the top, so the result is the topmost row where the colour appears.
    for (int y = 0; y < image.getHeight(); y++)
    {
      for (int x = 0; x < image.getWidth(); x++)
      {
        if (pixel(image, x, y) == colour)
        {
          return y;
        }
      }
    }
    return -1;
  }

  @Test
  public void job01LoadingScreenThenTitle() throws Exception
  {
    ckyLoader loader = ((CheekyMIDlet) midlet).m_loader;
    // By the time the title shows, loading is finished, so a single 200 ms slice already returns
    // true.
    assertTrue(loader.process(200));
    assertEquals(TITLE, screen());

    // A second game, before its loop starts, shows the loading screen over the same loader.
    BubbleGameCanvas loading = new NorreNor.BubbleTotsGameJ2ME();
    loading.init((CheekyMIDlet) midlet, canvas());
    Image shot = paint(loading);
    assertEquals(0x00b631, pixel(shot, 1, 1));
    assertEquals(0xffcc00, pixel(shot, 88, 88));
    assertEquals(0xffffff, pixel(shot, 150, 135));

    assertEquals(0xff8800, pixel(paint(game), 88, 10));
  }

  @Test
  public void job02IdleCycleThenFireToMenu() throws Exception
  {
    List<Integer> seen = new ArrayList<Integer>(Arrays.asList(TITLE));
    long start = System.currentTimeMillis(), firstChange = 0;
    // Records each screen change, polling every 20 ms, until six screens are seen or 40 s pass.
    while (seen.size() < 6 && System.currentTimeMillis() - start < 40000)
    {
      int s = screen();
      if (s != seen.get(seen.size() - 1))
      {
        seen.add(s);
        // The time is taken only at the first change away from the title; later changes keep it.
        firstChange = seen.size() == 2 ? System.currentTimeMillis() : firstChange;
        // Painting each new screen once runs its drawing code, and an exception there fails the
        // test.
        paint(game);
      }
      Thread.sleep(20);
    }
    assertEquals(Arrays.asList(TITLE, HELP, HELP + 1, CREDITS, CREDITS + 1, TITLE), seen);
    // Four screens of 5 s each between the first change and the return to the title.
    assertTrue(System.currentTimeMillis() - firstChange >= 19800);

    // The idle cycle goes on, so the test waits for help to come round again and leaves it for the
    // menu with GAME_A.
    waitFor(() -> screen() == HELP);
    press(Canvas.GAME_A, () -> screen() == MENU);
  }

  @Test
  public void job03MenuWrapsAndShowsSelection() throws Exception
  {
    waitScreen(MENU);
    // The selected item is found by the first row painted in this colour; UP is expected to wrap
    // to item 3, drawn lower, and DOWN to wrap back to the same row.
    int top = firstRowWith(paint(game), 0xff0000);
    press(Canvas.UP, () -> menuSelection() == 3);
    assertTrue(firstRowWith(paint(game), 0xff0000) > top);
    press(Canvas.DOWN, () -> menuSelection() == 0);
    assertEquals(top, firstRowWith(paint(game), 0xff0000));
  }

  @Test
  public void job04HelpPagesThenTitle() throws Exception
  {
    choose(1);
    waitScreen(HELP);
    // wrappedText is null in one of the modes; when it is set, the help must wrap into two pages
    // whose second has more than two lines, each no wider than the canvas less 20 px.
    String[][] wrapped = (String[][]) get(game, "wrappedText");
    if (wrapped != null)
    {
      Font font = (Font) get(game, "largeFont");
      assertEquals(2, wrapped.length);
      assertTrue(wrapped[1].length > 2);
      for (String line : wrapped[1])
      {
        assertTrue(font.stringWidth(line) <= canvas().getWidth() - 20);
      }
    }
    else
    {
      // Without wrapped text, the help page is checked by a single sampled pixel.
      assertEquals(0x40a0a0, pixel(paint(game), 88, 88));
    }
    press(Canvas.FIRE, () -> screen() == HELP + 1);
    paint(game);
    press(Canvas.FIRE, () -> screen() == TITLE);
  }

  @Test
  public void job05CreditsPagesThenTitle() throws Exception
  {
    choose(2);
    waitScreen(CREDITS);
    // The two credits pages are told apart by the pixel at (88, 88).
    assertEquals(0xffcc00, pixel(paint(game), 88, 88));
    press(Canvas.FIRE, () -> screen() == CREDITS + 1);
    assertEquals(0x8844aa, pixel(paint(game), 88, 88));
    press(Canvas.FIRE, () -> screen() == TITLE);
  }

  @Test
  public void job06PlayToGameOver() throws Exception
  {
    choose(0);
    waitScreen(GAME);
    // The board comes from the game's bubbleBoard field; findGroup is package-private in
    // BubbleGrid, so it is called by reflection.
    BubbleBoard board = (BubbleBoard) get(game, "bubbleBoard");
    BubbleGrid grid = board.getGrid();
    assertEquals(0, board.getScore());
    Method findGroup = BubbleGrid.class.getDeclaredMethod("findGroup", int.class, int.class);
    findGroup.setAccessible(true);

    boolean moved = false;
    long end = System.currentTimeMillis() + 90000;
    // Bursts one group per pass until the board reports game over (status 1), within 90 s.
    while (board.getStatus() != 1 && System.currentTimeMillis() < end)
    {
      for (int x = 0; x < 8 && board.getStatus() != 1; x++)
      {
        for (int y = 0; y < 8; y++)
        {
          // Only groups of three or more are fired at; empty cells and smaller groups are skipped.
          if (grid.getBubble(x, y) == null || ((Vector) findGroup.invoke(grid, x, y)).size() < 3)
          {
            continue;
          }
          int score = board.getScore();
          if (!moved)
          {
            // The first group is reached with the keys; the others by placing the cursor.
            for (int next = getInt(grid, "cursorX") + 1; next <= x; next++)
            {
              int to = next;
              press(Canvas.RIGHT, () -> getInt(grid, "cursorX") == to);
            }
            for (int next = getInt(grid, "cursorY") + 1; next <= y; next++)
            {
              int to = next;
              press(Canvas.DOWN, () -> getInt(grid, "cursorY") == to);
            }
            moved = true;
          }
          set(grid, "cursorX", x);
          set(grid, "cursorY", y);
          // A rising score confirms the burst; the test then waits until nothing falls or
          // explodes, so the next scan sees a settled grid.
          press(Canvas.FIRE, () -> board.getScore() > score);
          waitFor(() -> board.getFallingBubbles().length == 0 && board.getExplodingBubbles().length == 0);
          // Setting x to 8 and breaking ends both loops, so the next pass scans again from (0, 0)
          // on the changed grid.
          x = 8;
          break;
        }
      }
    }
    // After game over the game is expected to reach menuState 2, where fire returns to the title.
    waitFor(() -> menuState() == 2);
    paint(game);
    press(Canvas.FIRE, () -> screen() == TITLE);
  }

  @Test
  public void job07QuitDialogClampsAndChooses() throws Exception
  {
    choose(0);
    waitScreen(GAME);
    press(Canvas.GAME_B, () -> menuState() == 3);
    int[] expected = {0, 0, 1, 1};
    int[] keys = {Canvas.LEFT, Canvas.LEFT, Canvas.RIGHT, Canvas.RIGHT};
    // Two LEFTs keep option 0 and two RIGHTs reach 1 and stay there, so the selection must clamp
    // to 0 and 1 rather than wrap.
    for (int i = 0; i < keys.length; i++)
    {
      int want = expected[i];
      press(keys[i], () -> getInt(game, "selectedOption") == want);
      // Checked again after a frame, so that a clamped press is not passed before it is applied.
      assertEquals(want, getInt(game, "selectedOption"));
    }
    paint(game);
    // With option 1 selected, fire closes the dialog and leaves play running on the game screen.
    press(Canvas.FIRE, () -> menuState() == 0);
    assertEquals(GAME, screen());
    quitGame();
  }

  @Test
  public void job08HostPauseShowsPausedOverlay() throws Exception
  {
    choose(0);
    waitScreen(GAME);
    // The assertion follows at once, so the pause must set menuState to 1 during the host's call.
    org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals(1, menuState());
    Image shot = paint(game);
    // When messages is null, the overlay is checked by one pixel; GAME_C then resumes play.
    if (get(game, "messages") == null)
    {
      assertEquals(0x808080, pixel(shot, 88, 88));
    }
    press(Canvas.GAME_C, () -> menuState() == 0);
    quitGame();
  }

  /**
   * Named job00 so it runs first, on the title; it waits until every entry of backgroundX has
   * moved, then puts the first at backgroundEndX and expects the game to bring it back below 0.
   */
  @Test
  public void job00BackgroundDriftsAndRestarts() throws Exception
  {
    // This is the game's own array, so the write below reaches the game and later reads see its
    // updates.
    final int[] x = (int[]) get(game, "backgroundX");
    final int[] before = x.clone();
    waitFor(() ->
    {
      for (int i = 0; i < x.length; i++)
      {
        if (x[i] == before[i])
        {
          return false;
        }
      }
      return true;
    });
    x[0] = getInt(game, "backgroundEndX");
    waitFor(() -> x[0] < 0);
  }

  /** Ends the MIDlet as this mode's test does. */
  abstract void quit() throws Exception;

  @Test
  public void job09QuitStopsTheGameLoop() throws Exception
  {
    // The thread is taken before quitting so it can still be watched if the game drops the field.
    Thread loop = (Thread) get(game, "gameThread");
    quit();
    waitFor(() -> !loop.isAlive());
  }
}
