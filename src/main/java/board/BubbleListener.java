package board;

/**
 * Hears what happens on a BubbleBoard.
 */
public interface BubbleListener
{
  /**
   * eventId 2: bubbles burst.
   */
  public void onBubbleEvent(BubbleBoard board, int eventId);
}
