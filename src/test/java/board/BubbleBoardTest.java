/*
 * Checks BubbleBoard's rules without the emulator: boards are built from strings, and the test
 * places the cursor itself and steps the board with update, one call per frame. The test is its
 * own listener, counting bursts and failing on any event id other than 2. Being in package board
 * lets it call setBubble, findGroup and the cursor fields directly.
 */
package board;

import static org.junit.Assert.*;

import com.pelvoza.J2MEShared.util.RandomSource;
import org.junit.Test;

/** The game's rules, on boards laid out by hand: each digit a type, '.' an empty cell. */
public class BubbleBoardTest implements BubbleListener
{
  static final int SCALE = 1000;
  static final boolean[] NO_KEYS = new boolean[5];

  int bursts;

  public void onBubbleEvent(BubbleBoard board, int eventId)
  {
    assertEquals(2, eventId);
    bursts++;
  }

  BubbleBoard board(String... rows)
  {
    // Four types and a minimum group of three; the random fill is overwritten cell by cell, and
    // setBubble puts each bubble at its cell times SCALE.
    BubbleBoard board = new BubbleBoard(rows[0].length(), rows.length, 4, 3, new RandomSource(SCALE), this);
    for (int y = 0; y < rows.length; y++)
    {
      for (int x = 0; x < rows[y].length(); x++)
      {
        char c = rows[y].charAt(x);
        board.getGrid().setBubble(x, y, c == '.' ? null : new Bubble(c - '0'));
      }
    }
    return board;
  }

  static boolean[] keys(int key)
  {
    boolean[] keys = new boolean[5];
    keys[key] = true;
    return keys;
  }

  static void fireAt(BubbleBoard board, int x, int y)
  {
    board.getGrid().cursorX = x;
    board.getGrid().cursorY = y;
    board.update(keys(4));
    board.update(NO_KEYS);
  }

  @Test
  public void newBoardIsFull()
  {
    BubbleBoard board = new BubbleBoard(8, 8, 4, 3, new RandomSource(SCALE), this);
    for (int x = 0; x < 8; x++)
    {
      for (int y = 0; y < 8; y++)
      {
        Bubble b = board.getGrid().getBubble(x, y);
        assertTrue(b.getRow() >= 0 && b.getRow() < 4);
        assertEquals(x * SCALE, b.getX());
        assertEquals(y * SCALE, b.getY());
      }
    }
  }

  @Test
  public void groupJoinedUpDownLeftRightIsSelected()
  {
    BubbleBoard board = board("0012",
                              "1002",
                              "0110");
    // Type 0 at (1, 1) joins (1, 0), (0, 0) and (2, 1); the zeros at (0, 2) and (3, 2) touch none
    // of these up, down, left or right, so the group is 4.
    assertEquals(4, board.getGrid().findGroup(1, 1).size());
    board.getGrid().cursorX = 1;
    // cursorY is still 0, so the cursor cell (1, 0) lies in the same group.
    board.getGrid().refresh();
    int[][] frames = {{1, 1, 0, 0}, {0, 1, 1, 0}, {0, 0, 0, 0}};
    for (int y = 0; y < 3; y++)
    {
      for (int x = 0; x < 4; x++)
      {
        assertEquals(frames[y][x], board.getGrid().getBubble(x, y).getFrame());
      }
    }
  }

  @Test
  public void tooSmallGroupIsLeftAlone()
  {
    BubbleBoard board = board("0012",
                              "1202",
                              "1110");
    // (0, 0) joins only (1, 0), a group of 2, below the minimum of 3.
    fireAt(board, 0, 0);
    assertNotNull(board.getGrid().getBubble(0, 0));
    assertEquals(0, board.getExplodingBubbles().length);
    assertEquals(0, board.getScore());
    assertEquals(0, bursts);
  }

  @Test
  public void burstExplodesScoresAndBubblesAboveFallToTheLowestFreeCell()
  {
    BubbleBoard board = board("2.3",
                              "1.3",
                              "0.1",
                              "000");
    Bubble top = board.getGrid().getBubble(0, 0);
    // (0, 3) joins (1, 3), (2, 3) and (0, 2): 4 bubbles score 4 × 4 = 16.
    fireAt(board, 0, 3);
    assertEquals(1, bursts);
    assertEquals(16, board.getScore());
    Bubble[] exploding = board.getExplodingBubbles();
    assertEquals(4, exploding.length);
    assertEquals(2, exploding[0].getState());
    assertEquals(1, exploding[0].getFrame());
    assertTrue(board.getFallingBubbles().length > 0);
    assertNull(board.getGrid().getBubble(0, 0));

    // An explosion takes 6 updates and a fall of one cell takes 4, so 20 updates settle the board:
    // column 0 keeps 2 above 1, and column 2 drops 3, 3, 1 down one row.
    for (int i = 0; i < 20; i++)
    {
      board.update(NO_KEYS);
    }
    assertEquals(4, exploding[0].getState());
    assertEquals(0, board.getExplodingBubbles().length);
    assertEquals(0, board.getFallingBubbles().length);
    assertSame(top, board.getGrid().getBubble(0, 2));
    assertEquals(2 * SCALE, top.getY());
    assertEquals(1, board.getGrid().getBubble(0, 3).getRow());
    assertEquals(3, board.getGrid().getBubble(2, 2).getRow());

    // A bigger group scores more than a smaller one.
    board = board("111",
                  "000");
    // Only the 0s burst, scoring 3 × 3 = 9; at the second fire the 1s are still falling, so cell
    // (0, 1) is empty and nothing is added.
    fireAt(board, 0, 1);
    fireAt(board, 0, 1);
    assertEquals(9, board.getScore());
  }

  @Test
  public void gameIsOverOnceNothingMovesAndNoGroupIsLeft()
  {
    BubbleBoard board = board("000",
                              "121",
                              "212");
    // Row 0 is still a group, so play goes on; after it bursts, the explosions keep play going
    // until they end, and then the checkered rows hold no group.
    board.update(NO_KEYS);
    assertEquals(0, board.getStatus());
    fireAt(board, 0, 0);
    assertEquals(0, board.getStatus());
    for (int i = 0; i < 10; i++)
    {
      board.update(NO_KEYS);
    }
    assertEquals(1, board.getStatus());
  }

  @Test
  public void heldKeyActsOnceAndCursorStaysInside()
  {
    BubbleBoard board = board("0123",
                              "1230");
    for (int i = 0; i < 3; i++)
    {
      // Right held over three updates moves the cursor once; after a release a new press moves it
      // again, and up presses at row 0 leave it clamped there.
      board.update(keys(1));
    }
    assertEquals(1, board.getGrid().cursorX);
    board.update(NO_KEYS);
    board.update(keys(1));
    assertEquals(2, board.getGrid().cursorX);
    for (int i = 0; i < 3; i++)
    {
      board.update(keys(2));
      board.update(NO_KEYS);
    }
    assertEquals(0, board.getGrid().cursorY);
  }
}
