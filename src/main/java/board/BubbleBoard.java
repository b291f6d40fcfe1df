package board;

import com.pelvoza.J2MEShared.util.RandomSource;

import java.util.Vector;

/**
 * The game's rules: a full grid of bubbles, a cursor, groups that burst on fire and bubbles that
 * fall into the cells left empty.
 */
public class BubbleBoard
{
  private static final int EVENT_BURST = 2;

  private static final int STATUS_PLAYING = 0;
  private static final int STATUS_GAME_OVER = 1;

  // Key slots of update: 0 left, 1 right, 2 up, 3 down, 4 fire.
  private static final int KEY_LEFT = 0;
  private static final int KEY_RIGHT = 1;
  private static final int KEY_UP = 2;
  private static final int KEY_DOWN = 3;
  private static final int KEY_FIRE = 4;

  // An explosion shows one frame an update, and the JAD's numBubExplAnimFrames matches this count.
  private static final int EXPLOSION_FRAMES = 6;
  // A falling bubble moves a quarter of a cell an update.
  private static final int FALL_STEPS = 4;

  private BubbleGrid grid;
  private BubbleListener listener;
  private int minGroup;
  private int scale;

  private Vector falling = new Vector();
  private Vector exploding = new Vector();
  private boolean[] keysDown = new boolean[5];

  private int score;
  private int status = STATUS_PLAYING;

  /**
   * A full board: each cell holds a bubble of a random type. A group bursts when it holds at
   * least minGroup bubbles.
   */
  public BubbleBoard(int columns, int rows, int types, int minGroup, RandomSource rng, BubbleListener listener)
  {
    this.minGroup = minGroup;
    this.listener = listener;
    scale = rng.getScale();
    grid = new BubbleGrid(columns, rows, scale);

    for (int x = 0; x < columns; x++)
    {
      for (int y = 0; y < rows; y++)
      {
        grid.setBubble(x, y, new Bubble(rng.nextInt(types)));
      }
    }
  }

  /**
   * One frame: explosions and falls move on, then the keys that have just gone down act.
   */
  public void update(boolean[] keys)
  {
    updateExploding();
    updateFalling();

    if (pressed(keys, KEY_LEFT))
    {
      moveCursor(-1, 0);
    }

    if (pressed(keys, KEY_RIGHT))
    {
      moveCursor(1, 0);
    }

    if (pressed(keys, KEY_UP))
    {
      moveCursor(0, -1);
    }

    if (pressed(keys, KEY_DOWN))
    {
      moveCursor(0, 1);
    }

    if (pressed(keys, KEY_FIRE))
    {
      burst();
    }

    startFalling();

    if ((status == STATUS_PLAYING) && (falling.size() == 0) && (exploding.size() == 0) && !hasGroup())
    {
      status = STATUS_GAME_OVER;
    }
  }

  /**
   * A key acts once when it goes down, not on every frame that it is held.
   */
  private boolean pressed(boolean[] keys, int key)
  {
    boolean wentDown = keys[key] && !keysDown[key];

    keysDown[key] = keys[key];

    return wentDown;
  }

  private void moveCursor(int dx, int dy)
  {
    grid.cursorX = Math.max(0, Math.min(grid.getColumns() - 1, grid.cursorX + dx));
    grid.cursorY = Math.max(0, Math.min(grid.getRows() - 1, grid.cursorY + dy));
  }

  /**
   * Bursts the group under the cursor when it is large enough: its bubbles leave the grid and
   * explode, and the score grows by the square of their number.
   */
  private void burst()
  {
    Vector group = grid.findGroup(grid.cursorX, grid.cursorY);
    int size = group.size();

    if (size < minGroup)
    {
      return;
    }

    for (int i = 0; i < size; i++)
    {
      Bubble b = (Bubble) group.elementAt(i);

      grid.setBubble(b.x / scale, b.y / scale, null);
      b.state = Bubble.STATE_EXPLODING;
      b.frame = 0;
      exploding.addElement(b);
    }

    score += size * size;
    listener.onBubbleEvent(this, EVENT_BURST);
  }

  private void updateExploding()
  {
    for (int i = exploding.size() - 1; i >= 0; i--)
    {
      Bubble b = (Bubble) exploding.elementAt(i);

      b.frame++;

      if (b.frame >= EXPLOSION_FRAMES)
      {
        b.state = Bubble.STATE_GONE;
        exploding.removeElementAt(i);
      }
    }
  }

  /**
   * Takes each bubble with an empty cell below it out of the grid and lets it fall. The columns
   * are walked upwards, so the bubbles above go too.
   */
  private void startFalling()
  {
    for (int x = 0; x < grid.getColumns(); x++)
    {
      for (int y = grid.getRows() - 2; y >= 0; y--)
      {
        Bubble b = grid.getBubble(x, y);

        if ((b != null) && (grid.getBubble(x, y + 1) == null))
        {
          grid.setBubble(x, y, null);
          b.state = Bubble.STATE_FALLING;
          b.frame = 0;
          falling.addElement(b);
        }
      }
    }
  }

  /**
   * Moves the falling bubbles down; one comes to rest when it reaches the bottom row or a cell
   * above a bubble. Lower bubbles were taken out first, so they land first.
   */
  private void updateFalling()
  {
    for (int i = 0; i < falling.size();)
    {
      Bubble b = (Bubble) falling.elementAt(i);

      b.y += scale / FALL_STEPS;

      int x = b.x / scale;
      int y = b.y / scale;

      if ((y == grid.getRows() - 1) || (grid.getBubble(x, y + 1) != null))
      {
        falling.removeElementAt(i);
        grid.setBubble(x, y, b);
      }
      else
      {
        i++;
      }
    }
  }

  private boolean hasGroup()
  {
    for (int x = 0; x < grid.getColumns(); x++)
    {
      for (int y = 0; y < grid.getRows(); y++)
      {
        if ((grid.getBubble(x, y) != null) && (grid.findGroup(x, y).size() >= minGroup))
        {
          return true;
        }
      }
    }

    return false;
  }

  public int getScore()
  {
    return score;
  }

  /**
   * 1 once the game is over.
   */
  public int getStatus()
  {
    return status;
  }

  public BubbleGrid getGrid()
  {
    return grid;
  }

  public Bubble[] getFallingBubbles()
  {
    return toArray(falling);
  }

  public Bubble[] getExplodingBubbles()
  {
    return toArray(exploding);
  }

  private static Bubble[] toArray(Vector bubbles)
  {
    Bubble[] array = new Bubble[bubbles.size()];

    bubbles.copyInto(array);

    return array;
  }
}
