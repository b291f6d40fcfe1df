package board;

import java.util.Vector;

/**
 * The cells of the board, each empty or holding a resting bubble, and the cursor cell.
 */
public class BubbleGrid
{
  private Bubble[][] cells;
  private int columns;
  private int rows;
  private int scale;

  int cursorX;
  int cursorY;

  BubbleGrid(int columns, int rows, int scale)
  {
    this.columns = columns;
    this.rows = rows;
    this.scale = scale;
    cells = new Bubble[columns][rows];
  }

  public int getColumns()
  {
    return columns;
  }

  public int getRows()
  {
    return rows;
  }

  /**
   * The bubble in column x, row y, or null where the cell is empty.
   */
  public Bubble getBubble(int x, int y)
  {
    return cells[x][y];
  }

  /**
   * Puts b into the cell, at rest at that cell's position, or empties the cell when b is null.
   */
  void setBubble(int x, int y, Bubble b)
  {
    cells[x][y] = b;

    if (b != null)
    {
      b.state = Bubble.STATE_RESTING;
      b.x = x * scale;
      b.y = y * scale;
    }
  }

  /**
   * Shows the group under the cursor selected, at frame 1, and every other bubble at frame 0.
   */
  public void refresh()
  {
    for (int x = 0; x < columns; x++)
    {
      for (int y = 0; y < rows; y++)
      {
        if (cells[x][y] != null)
        {
          cells[x][y].frame = 0;
        }
      }
    }

    Vector group = findGroup(cursorX, cursorY);

    for (int i = 0; i < group.size(); i++)
    {
      ((Bubble) group.elementAt(i)).frame = 1;
    }
  }

  /**
   * The bubbles of the type in cell (x, y) that are joined to it up, down, left or right, it
   * included; empty when the cell is.
   */
  Vector findGroup(int x, int y)
  {
    Vector group = new Vector();
    Bubble first = cells[x][y];

    if (first != null)
    {
      group.addElement(first);
    }

    // The group grows while it is walked, so each bubble added is looked around in turn.
    for (int i = 0; i < group.size(); i++)
    {
      Bubble b = (Bubble) group.elementAt(i);
      int column = b.x / scale;
      int row = b.y / scale;

      addToGroup(group, first.type, column - 1, row);
      addToGroup(group, first.type, column + 1, row);
      addToGroup(group, first.type, column, row - 1);
      addToGroup(group, first.type, column, row + 1);
    }

    return group;
  }

  private void addToGroup(Vector group, int type, int x, int y)
  {
    if ((x >= 0) && (x < columns) && (y >= 0) && (y < rows))
    {
      Bubble b = cells[x][y];

      if ((b != null) && (b.type == type) && !group.contains(b))
      {
        group.addElement(b);
      }
    }
  }
}
