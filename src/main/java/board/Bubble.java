package board;

/**
 * One bubble: its type, its animation frame, its state and its position in cells multiplied by
 * the board's scale.
 */
public class Bubble
{
  static final int STATE_RESTING = 0;
  static final int STATE_FALLING = 1;
  static final int STATE_EXPLODING = 2;
  static final int STATE_GONE = 4;

  int type;
  int frame;
  int state = STATE_RESTING;
  int x;
  int y;

  Bubble(int type)
  {
    this.type = type;
  }

  /**
   * The type, which is the row of the bubble sheets.
   */
  public int getRow()
  {
    return type;
  }

  /**
   * The column of the bubble sheets.
   */
  public int getFrame()
  {
    return frame;
  }

  public int getState()
  {
    return state;
  }

  public int getX()
  {
    return x;
  }

  public int getY()
  {
    return y;
  }
}
