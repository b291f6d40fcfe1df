/*
 * Runs a bubble puzzle game on a MIDP canvas. One game thread loops update then repaint at a
 * capped frame rate, while key callbacks only set flags that the loop reads and clears. Screens
 * are numbered: loading, title, menu and game, then a block of credits screens and a block of help
 * screens whose ids init assigns from application properties. init must run before start, which
 * queues all media with the loader and starts the thread; the loading screen then pumps the
 * loader, collects the media and moves to the pending screen. On the game screen a second value,
 * menuState, drives the pause, game-over and quit-dialog overlays over the board, while
 * BubbleBoard holds the grid and reports bursts back through onBubbleEvent.
 */
package app.bubbles;

import board.Bubble;
import board.BubbleBoard;
import board.BubbleGrid;
import board.BubbleListener;

import com.pelvoza.J2ME.CheekyCanvas;
import com.pelvoza.J2ME.CheekyMIDlet;
import com.pelvoza.J2ME.DigitImageRenderer;
import com.pelvoza.J2ME.FrameLimiter;
import com.pelvoza.J2ME.GameJ2ME;
import com.pelvoza.J2ME.TextWrapper;
import com.pelvoza.J2MEShared.CheekySoundBank;
import com.pelvoza.J2MEShared.util.RandomSource;
import com.pelvoza.J2MEShared.ckyLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BubbleGameCanvas implements Runnable, BubbleListener, GameJ2ME
{
  private static final boolean DEBUG_MODE = false;

  private CheekyMIDlet midlet;
  private CheekyCanvas cheekyCanvas;
  protected Canvas gameCanvas;
  protected ckyLoader loader;
  private Thread gameThread;

  private static final int FRAME_RATE_LIMIT = 30;
  /**
   * Brackets each pass of the run loop, with startFrame before the update and endFrame after the
   * paint, to keep the loop near FRAME_RATE_LIMIT passes per second.
   */
  private FrameLimiter frameLimiter = new FrameLimiter(FRAME_RATE_LIMIT);
  private long frameDelayMs = 1000 / FRAME_RATE_LIMIT;

  private long lastUpdateTime;
  /**
   * Besides random numbers, getScale on this object is the divisor that turns stored fixed-point
   * bubble and background positions into pixels.
   */
  protected RandomSource rng = new RandomSource(1000);
  private boolean loadFinished;
  /**
   * Incremented each time the loading screen is left. While it is zero, paint fills the clip with
   * one flat color instead of drawing the background layer.
   */
  private int transitionCount = 0;

  /**
   * Set from loader.getMedia() once loading ends and indexed by the ids that loadImage returns.
   * Each entry holds the frames of one image, and this class only ever draws frame 0.
   */
  public Image[][] imageFrames;

  private BubbleBoard bubbleBoard;

  private int bubbleCols;
  private int bubbleRows;
  private int bubbleTypeCount;
  private int explosionBubbleCount;
  private int bubbleAnimFrames;
  private int bubbleExplAnimFrames;

  private static boolean graphicalMenus;
  /**
   * These stay null in graphical mode. In that mode every overlay and menu is drawn from images
   * instead.
   */
  protected static String[] messages; // populated iff graphicalMenus == false
  protected static String[][] wrappedText; // populated iff graphicalMenus == false
  /**
   * Stays -1 in graphical mode, so the loading step skips fetching the message strings.
   */
  private static int textMediaId = -1;
  /**
   * Stays -1 in graphical mode, so no help text is fetched or wrapped.
   */
  private static int helpTextId = -1;

  private static final int STATE_PLAYING = 0;
  private static final int STATE_PAUSED = 1;
  private static final int STATE_GAME_OVER = 2;
  private static final int STATE_QUIT_DIALOG = 3;
  private static final int STATE_FOUR = 4;
  private static final int STATE_FIVE = 5;
  private static final int STATE_SIX = 6;
  private static final int STATE_TEN = 10;

  private static final char PATH_SEPARATOR = '/';

  private int unusedIndexA;
  private int titleImageId;
  private int backgroundImageId = -1;
  private int numbersImageId;
  private int selectedMenuItemImageIds[];
  private int unselectedMenuItemImageIds[];

  private int designedByImageId = -1;
  private int gameOverImageId = -1;
  private int yesSelectedImageId = -1;
  private int yesUnselectedImageId = -1;
  private int noSelectedImageId = -1;
  private int noUnselectedImageId = -1;
  private int quitMessageImageId = -1;
  private int pausedImageId = -1;

  private int creditsImageIds[];
  private int helpImageIds[];
  private int bubbleImageId;
  private int bubbleExplodeImageId;
  protected int[] backgroundImageIds;

  protected int backgroundColor;
  protected int shadowColor = 0x00000000;
  protected int highlightColor = 0x00ff0000;
  protected int normalColor = 0x00ffff00;
  protected int textColor = normalColor;
  protected int selectedTextColor = highlightColor;

  private CheekySoundBank soundBank;
  private int burstSoundId;
  private int startGameSoundId;
  private int endGameSoundId;

  private static DigitImageRenderer digitRenderer;

  private boolean leftHeld = false;
  private boolean rightHeld = false;
  private boolean upHeld = false;
  private boolean downHeld = false;
  private int horizontalMoveDelta;
  private int verticalMoveDelta;
  private boolean selectPressed = false;
  private boolean pausePressed = false;
  private boolean backPressed = false;

  private boolean[] keyStates;

  private static final int NO_OPTION = -1;
  private static final int OPTION_YES = 0;
  private static final int OPTION_NO = 1;
  private static final int OPTION_TWO = 2;
  private static final int OPTION_THREE = 3;

  private int menuState;

  private Image quitMessageImage;
  private Image yesNoImages[];
  private Image yesNoUnselectedImages[];

  private String[] quitMessageLines;
  private String[] yesNoTexts;

  private int selectedOption;
  private int optionCount;

  private static int NO_SCREEN = -1;
  private static int SCREEN_LOADING = 0;
  private static int SCREEN_TITLE = 1;
  private static int SCREEN_MENU = 2;
  private static int SCREEN_GAME = 3;
  private static int creditsStartScreen;
  private static int creditsEndScreen;
  private static int helpStartScreen;
  private static int helpEndScreen;

  /**
   * Next free screen id, starting after SCREEN_GAME. init hands out the credits range and then the
   * help range from it. For example, 2 credits and 3 help screens give credits 4 to 5, help 6 to
   * 8, and a final value of 9.
   */
  private int nextScreenId = SCREEN_GAME + 1;
  private int creditsScreenCount;
  private int helpScreenCount;

  /**
   * How long a screen must stay up before the idle sequence starts on the title or advances.
   */
  private static final long IDLE_TIMEOUT_MS = 5000;
  /**
   * Set after the title has been idle for IDLE_TIMEOUT_MS. While set, each screen advances on its
   * own through nextScreenFor until select is pressed.
   */
  private boolean idleTriggered = false;

  private short[][] spriteFrameTable;

  private int currentScreen = NO_SCREEN;
  /**
   * Screen to show once loading finishes. setScreen clears it when the loading screen is left.
   */
  private int pendingScreen = NO_SCREEN;
  /**
   * Where the last credits or help screen goes on select. Only the main menu sets it.
   */
  private int returnScreen = NO_SCREEN;
  /**
   * Reset by every setScreen call and compared against IDLE_TIMEOUT_MS in updateGame.
   */
  private long screenStartTime;

  private static final String SELECTED_SUFFIX = "selected";
  private static final String UNSELECTED_SUFFIX = "unselected";

  private int paintOffsetX = 0;
  private int paintOffsetY = 0;

  /**
   * Order matches the MENU_* constants, the menu image arrays and the text entries messages[6] to
   * messages[9].
   */
  private static final String[] MENU_ITEM_NAMES = {"start", "help", "credits", "quit"};

  private static final int MENU_NONE = -1;
  private static final int MENU_START = 0;
  private static final int MENU_HELP = 1;
  private static final int MENU_CREDITS = 2;
  private static final int MENU_QUIT = 3;
  private static final int MENU_EXTRA = 4;

  /**
   * Kept within 0 to 3 by wrap-around in updateGame.
   */
  private int menuSelection;

  protected int backgroundObjectCount;
  protected int backgroundMinSpeed;
  protected int backgroundObjectTypes;
  protected int backgroundMaxSpeed;

  /**
   * Parallel per-object arrays, sized in initBackgroundObjects. X and Y are fixed-point and
   * divided by rng.getScale() when painted.
   */
  protected int[] backgroundX;
  protected int[] backgroundY;
  protected int[] backgroundSpeed;
  protected int[] backgroundAlpha;

  protected int backgroundStartX;
  protected int backgroundMinY;
  protected int backgroundEndX;
  protected int backgroundMaxY;

  protected char[] backgroundTypes;

  /**
   * Created only when graphical menus are off. largeFont is the small system size and smallFont
   * the medium one.
   */
  protected Font largeFont;
  protected Font smallFont;

  public void init(CheekyMIDlet gameMidlet, Canvas canvas)
  {
    // Stores the host objects. loader is taken from the midlet here, so start must not run before
    // init.
    midlet = gameMidlet;
    gameCanvas = canvas;
    loader = midlet.m_loader;

    // Only a CheekyCanvas gives vibration. When the canvas is another type the field stays null,
    // and the vibrate and stopVibrate calls are skipped.
    if (gameCanvas instanceof CheekyCanvas)
    {
      cheekyCanvas = (CheekyCanvas) gameCanvas;
    }

    // The thread is only created here. start launches it after all media ids have been assigned.
    gameThread = new Thread(this);
    rng.setSeed(System.currentTimeMillis());

    int creditsCount = midlet.getAppPropertyInt("numCreditsScreens");

    // A credits count of zero is raised to 1, so the first credits screen with the banner always
    // exists.
    if (creditsCount == 0)
    {
      creditsCount = 1;
    }

    creditsStartScreen = nextScreenId;
    creditsScreenCount = creditsCount;
    nextScreenId += creditsCount;
    creditsEndScreen = nextScreenId - 1;

    // One entry shorter than the credits count, because the first credits screen draws the
    // preloaded banner instead of an image. Later credits screen k uses entry k -
    // creditsStartScreen - 1.
    creditsImageIds = new int[creditsCount - 1];

    // The help count is not raised. Zero gives helpEndScreen = helpStartScreen - 1, an empty range
    // that no screen id falls into.
    int helpCount = midlet.getAppPropertyInt("numHelpScreens");
    helpStartScreen = nextScreenId;
    helpScreenCount = helpCount;
    nextScreenId += helpCount;
    helpEndScreen = nextScreenId - 1;

    nextScreenId = helpEndScreen + 1;

    bubbleCols = midlet.getAppPropertyInt("numBubsHoriz");
    bubbleRows = midlet.getAppPropertyInt("numBubsVert");
    explosionBubbleCount = midlet.getAppPropertyInt("numExplosionBubs");
    bubbleTypeCount = midlet.getAppPropertyInt("numBubTypes");
    bubbleAnimFrames = midlet.getAppPropertyInt("numBubAnimFrames");
    bubbleExplAnimFrames = midlet.getAppPropertyInt("numBubExplAnimFrames");

    backgroundObjectTypes = midlet.getAppPropertyInt("numBackgroundObjectTypes");

    paintOffsetX = midlet.getAppPropertyInt("gamePaintOffsetX");
    paintOffsetY = midlet.getAppPropertyInt("gamePaintOffsetY");

    String bgProp = midlet.getAppProperty("backgroundColor");

    if (bgProp != null)
    {
      // Parsed as bare hex digits, so "ff8800" gives 0xff8800. A value that is not hex throws
      // NumberFormatException out of init.
      backgroundColor = Integer.parseInt(bgProp, 16);
    }

    graphicalMenus = midlet.getAppPropertyInt("graphicalMenus") != 0;

    if (!graphicalMenus)
    {
      largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    // Set before entering the loading screen, so the loading step in updateGame knows to move on
    // to the title.
    pendingScreen = SCREEN_TITLE;
    setScreen(SCREEN_LOADING);
  }

  /**
   * Appends the index with one leading zero below 10. For example ("help/screen_", 3) gives
   * "help/screen_03" and 12 gives "help/screen_12".
   */
  private String numberedName(String baseName, int index)
  {
    if (index < 10)
    {
      baseName += '0';
    }

    baseName += index;

    return baseName;
  }

  /**
   * Registers an image with the loader and returns its id, which later indexes imageFrames.
   */
  private int loadImageSet(String imName, int frames, boolean preload)
  {
    String iName = imName;

    if (frames > 1)
    {
      // the suffixed name is not kept; the name is passed on unchanged
      iName.concat("_");
    }

    int imId;

    // One frame uses the loader's single-image call and several frames use the multi-frame call.
    // The preload flag is passed through unchanged.
    if (frames == 1)
    {
      imId = loader.addImage(iName, preload);
    }
    else
    {
      imId = loader.addImage(iName, frames, preload);
    }

    return imId;
  }

  private int loadImage(String imName, boolean preload)
  {
    return loadImageSet(imName, 1, preload);
  } // end method loadImage()

  /**
   * Runs on the UI thread. It paints the shared background layer first and then whatever belongs
   * to the current screen, so later draws lie on top.
   */
  public void paint(Graphics g)
  {
    if (!graphicalMenus)
    {
      g.setFont(smallFont);
    }

    // Layout is measured from the clip rectangle, not from the canvas size.
    int leftX = g.getClipX();
    int topY = g.getClipY();
    int screenWidth = g.getClipWidth();
    int screenHeight = g.getClipHeight();
    int screenCenterX = leftX + screenWidth / 2;
    int screenCenterY = topY + screenHeight / 2;

    if (transitionCount == 0)
    {
      g.setColor(0x0000b631);
      g.fillRect(leftX, topY, screenWidth, screenHeight);
    }
    else if (isScreenVisible(currentScreen))
    {
      // backgroundImageId keeps -1 unless start loaded a background image, which it does only when
      // no color was set.
      if (backgroundImageId == -1)
      {
        g.setColor(backgroundColor);
        g.fillRect(leftX, topY, screenWidth, screenHeight);
      }
      else
      {
        g.drawImage(imageFrames[backgroundImageId][0], screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
      }

      if (backgroundObjectTypes > 0)
      {
        int scale = rng.getScale();

        for (int i = 0; i < backgroundObjectCount; i++)
        {
          // Each object's type picks its image through backgroundImageIds. Positions are divided
          // by the scale, so a stored X of 12000 with scale 100 is drawn at 120.
          g.drawImage(imageFrames[backgroundImageIds[backgroundTypes[i]]][0], backgroundX[i] / scale, backgroundY[i] / scale, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
    }

    if (currentScreen == SCREEN_LOADING)
    {
      midlet.paintLoaderScreen(g);
    }
    else if (currentScreen == SCREEN_TITLE)
    {
      // The title is anchored at the top center, with y fixed at 0.
      g.drawImage(imageFrames[titleImageId][0], screenCenterX, 0, Graphics.HCENTER | Graphics.TOP);
    }
    else if (currentScreen == SCREEN_MENU)
    {
      // The menu image ids exist only in graphical mode. Otherwise the text branch draws the items
      // from messages.
      if (selectedMenuItemImageIds != null)
      {
        int itemHeight = imageFrames[selectedMenuItemImageIds[0]][0].getHeight();

        int itemGap = 0;

        // Centers the block of four items vertically. With itemHeight 20 on a 200-pixel clip, (200
        // - 80) / 2 = 60, so items sit at 60, 80, 100 and 120.
        int imgY = (screenHeight - ((itemHeight * 4) + (itemGap * 3))) / 2;

        for (int i = 0; i < 4; i++)
        {
          Image img;

          if (i == menuSelection)
          {
            img = imageFrames[selectedMenuItemImageIds[i]][0];
          }
          else
          {
            img = imageFrames[unselectedMenuItemImageIds[i]][0];
          }

          g.drawImage(img, screenCenterX, imgY, Graphics.TOP | Graphics.HCENTER);
          imgY += itemHeight + itemGap;
        }
      }
      else
      {
        Font f = this.smallFont;

        int itemHeight = f.getHeight();
        int itemGap = 0;
        int imgY = (screenHeight - ((itemHeight * 4) + (itemGap * 3))) / 2;
        int useColor;

        g.setFont(f);

        for (int i = 0; i < 4; i++)
        {
          if (i == menuSelection)
          {
            useColor = highlightColor;
          }
          else
          {
            useColor = normalColor;
          }

          // The text items come from messages[6] to messages[9], in MENU_ITEM_NAMES order.
          drawOutlinedText(g, messages[6 + i], screenCenterX, imgY, Graphics.TOP | Graphics.HCENTER, useColor);
          imgY += itemHeight + itemGap;
        }
      }
    }
    else if ((currentScreen >= creditsStartScreen) && (currentScreen <= creditsEndScreen))
    {
      if (currentScreen == creditsStartScreen)
      {
        // Preloaded media 0 is the banner. Its top edge sits half its height above center, and the
        // designed-by line goes 10 pixels above that.
        Image banner = (Image) loader.getPreloadedMedia(0);
        int bannerX = screenCenterX;
        int bannerY = screenCenterY - (banner.getHeight() / 2);
        int gap = 10;

        if (designedByImageId != -1)
        {
          g.drawImage(imageFrames[designedByImageId][0], bannerX, bannerY - gap, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else
        {
          drawOutlinedText(g, messages[0], screenCenterX, bannerY - gap, Graphics.BASELINE | Graphics.HCENTER, textColor);
        }

        g.drawImage(banner, bannerX, bannerY, Graphics.HCENTER | Graphics.TOP);
      }
      else
      {
        // With credits from 4 to 5, screen 5 draws creditsImageIds[0].
        g.drawImage(imageFrames[creditsImageIds[currentScreen - creditsStartScreen - 1]][0], screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    else if (currentScreen == SCREEN_GAME)
    {
      paintBubbleBoard(g);
    }
    else if ((currentScreen >= helpStartScreen) && (currentScreen <= helpEndScreen))
    {
      // Zero-based index into helpImageIds or wrappedText.
      int screenId = currentScreen - helpStartScreen;

      if (helpImageIds != null)
      {
        g.drawImage(imageFrames[helpImageIds[screenId]][0], screenCenterX, screenCenterY, Graphics.HCENTER | Graphics.VCENTER);
      }
      else
      {
        Font f = largeFont;
        String lines[] = wrappedText[screenId];
        // Adds 2 pixels between lines and centers the block. Three lines with a 14-pixel font give
        // 16 per line and 48 in all, so a 208 clip starts at topY + 80.
        int lineHeight = f.getHeight() + 2;
        int textY = topY + (screenHeight - (lineHeight * lines.length)) / 2;

        g.setFont(largeFont);

        for (int line = 0; line < lines.length; line++)
        {
          drawOutlinedText(g, lines[line], screenCenterX, textY + (line * lineHeight), Graphics.TOP | Graphics.HCENTER, selectedTextColor);
        }
      }
    }
  }

  /**
   * Draws the score, the grid, the falling and exploding bubbles, and the overlay for the current
   * menuState.
   */
  private void paintBubbleBoard(Graphics g)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int centerX = clipX + (clipWidth / 2);
    int centerY = clipY + (clipHeight / 2);

    int leftX = centerX + paintOffsetX;
    // The grid center is shifted by the configured paint offsets and by half the height of the
    // numbers strip.
    int topY = centerY + paintOffsetY - (imageFrames[numbersImageId][0].getHeight() / 2);

    digitRenderer.drawNumber(bubbleBoard.getScore(), centerX, clipY + clipHeight, g, Graphics.HCENTER | Graphics.BOTTOM, true, 5);

    BubbleGrid grid = bubbleBoard.getGrid();

    // Refreshed before its size and cells are read for this frame.
    grid.refresh();

    int gridCols = grid.getColumns();
    int gridRows = grid.getRows();

    Image img = imageFrames[bubbleImageId][0];
    // The bubble sheet has one column per animation frame and one row per bubble type. A 160x96
    // sheet with 8 frames and 4 types gives 20x24 cells.
    int bubbleWidth = img.getWidth() / bubbleAnimFrames;
    int bubbleHeight = img.getHeight() / bubbleTypeCount;

    // Origin is the center of cell (0,0), so the grid is centered on leftX. Six columns of width
    // 20 give leftX - 60 + 10 = leftX - 50.
    int gridOriginX = leftX - (gridCols * bubbleWidth / 2) + (bubbleWidth / 2);
    int gridOriginY = topY - (gridRows * bubbleHeight / 2) + (bubbleHeight / 2);

    for (int x = 0; x < gridCols; x++)
    {
      for (int y = 0; y < gridRows; y++)
      {
        Bubble b = grid.getBubble(x, y);

        if (b != null)
        {
          paintBubble(g, b, gridOriginX, gridOriginY, bubbleWidth, bubbleHeight);
        }
      }
    }

    // Drawn after the grid, so moving bubbles appear over settled ones.
    Bubble[] falling = bubbleBoard.getFallingBubbles();
    Bubble[] exploding = bubbleBoard.getExplodingBubbles();

    for (int i = 0; i < falling.length; i++)
    {
      paintBubble(g, falling[i], gridOriginX, gridOriginY, bubbleWidth, bubbleHeight);
    }

    for (int i = 0; i < exploding.length; i++)
    {
      paintBubble(g, exploding[i], gridOriginX, gridOriginY, bubbleWidth, bubbleHeight);
    }

    // paintBubble leaves the clip narrowed to one cell, so it is restored before the overlays are
    // drawn.
    g.setClip(clipX, clipY, clipWidth, clipHeight);

    if (menuState == STATE_PLAYING)
    {
      // no overlay while playing
    }
    else if (menuState == STATE_PAUSED)
    {
      if (pausedImageId != -1)
      {
        g.drawImage(imageFrames[pausedImageId][0], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
      }
      else
      {
        drawOutlinedText(g, messages[5], centerX, centerY, Graphics.BASELINE | Graphics.HCENTER, textColor);
      }
    }
    else if (menuState == STATE_GAME_OVER)
    {
      if (gameOverImageId != -1)
      {
        g.drawImage(imageFrames[gameOverImageId][0], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
      }
      else
      {
        drawOutlinedText(g, messages[1], centerX, centerY, Graphics.BASELINE | Graphics.HCENTER, textColor);
      }
    }
    else if (isYesNoState(menuState))
    {
      if (quitMessageImage != null)
      {
        int buttonCount = yesNoImages.length;
        int imgH = quitMessageImage.getHeight();
        int buttonW = 0;
        int buttonH = yesNoImages[0].getHeight();
        int buttonY = 0;
        int dialogWidth = clipWidth;
        int dialogHeight = clipHeight / 3;
        // Splits the width into buttonCount + 1 gaps. On a 240 clip with two buttons the spacing
        // is 80, so buttons sit at centerX - 40 and centerX + 40.
        int buttonSpacingX = dialogWidth / (buttonCount + 1);
        int buttonBottomY = centerY + (dialogHeight / 2) - (buttonH / 2);

        buttonBottomY -= buttonY;

        // The message image is centered vertically in the top part of a band one third of the clip
        // height tall.
        g.drawImage(quitMessageImage, centerX, centerY - (dialogHeight / 2) + buttonY + (imgH / 2), Graphics.HCENTER | Graphics.VCENTER);

        for (int i = 0; i < buttonCount; i++)
        {
          int buttonX = centerX - (dialogWidth / 2) + buttonSpacingX + (i * buttonSpacingX);

          if (i == selectedOption)
          {
            img = yesNoImages[i];
          }
          else
          {
            img = yesNoUnselectedImages[i];
          }

          g.drawImage(img, buttonX, buttonBottomY - buttonW, Graphics.HCENTER | Graphics.VCENTER);
        }
      }
      else
      {
        Font f = smallFont;
        int buttonCount = yesNoTexts.length;
        int buttonH = f.getHeight();
        int dialogWidth = clipWidth;
        int buttonSpacingX = dialogWidth / (buttonCount + 1);
        int yPadding = buttonH / 3;
        int dialogPadding = 0;
        // Counts the message lines plus one row for the buttons. After the loop textY has moved
        // past the message lines, so the buttons take the last row.
        int lineCount = quitMessageLines.length + 1;
        // With a 15-pixel font and two message lines, yPadding is 5 and the height is 45 + 10 =
        // 55. Lines start at centerY - 27 and centerY - 7, and the buttons at centerY + 13.
        int dialogHeight = (buttonH * lineCount) + (yPadding * (lineCount - 1)) + dialogPadding * 2;
        int textY = centerY - (dialogHeight / 2) + dialogPadding;

        g.setFont(f);

        for (int i = 0; i < quitMessageLines.length; i++)
        {
          drawOutlinedText(g, quitMessageLines[i], centerX, textY, Graphics.TOP | Graphics.HCENTER, textColor);
          textY += yPadding + buttonH;
        }

        for (int i = 0; i < buttonCount; i++)
        {
          int useColor;
          int pos = centerX - (dialogWidth / 2) + buttonSpacingX + i * buttonSpacingX;

          if (i == selectedOption)
          {
            useColor = highlightColor;
          }
          else
          {
            useColor = normalColor;
          }

          drawOutlinedText(g, yesNoTexts[i], pos, textY, Graphics.TOP | Graphics.HCENTER, useColor);
        }
      }
    }
  }

  /**
   * Draws one sprite from a sheet. It clips to a single cell, then shifts the whole sheet left by
   * frame widths and up by row heights so that only the wanted cell shows.
   */
  private void paintBubble(Graphics g, Bubble b, int originX, int originY, int width, int height)
  {
    if (b != null)
    {
      int animRow = b.getRow();
      int animFrame = b.getFrame();
      int bubState = b.getState();

      // A bubble in state 4 is not drawn at all.
      if (bubState == 4)
      {
        return;
      }

      // State 2 takes the explosion sheet but keeps the cell size of the main sheet.
      boolean isExplodingBubble = (bubState == 2);
      Image img = isExplodingBubble ? imageFrames[bubbleExplodeImageId][0] : imageFrames[bubbleImageId][0];
      int scale = rng.getScale();
      // Fixed-point grid position to the cell's top-left corner. With scale 100, getX 150 and
      // width 20, this gives originX + 30 - 10.
      int bubbleX = originX + (b.getX() * width / scale) - (width / 2);
      int bubbleY = originY + (b.getY() * height / scale) - (height / 2);
      int spriteFrames = isExplodingBubble ? bubbleExplAnimFrames : bubbleAnimFrames;

      g.setClip(bubbleX, bubbleY, width, height);

      g.drawImage(img, bubbleX - (width * animFrame), bubbleY - (height * animRow), Graphics.LEFT | Graphics.TOP);
    }
  } // end method paintBubble()

  /**
   * Both paint and updateGame consult this before touching the background layer.
   */
  private static boolean isScreenVisible(int screenId)
  {
    // the background is drawn behind every screen
    return true;
  } // end method isScreenVisible()

  /**
   * Queues every image and sound with the loader and then starts the game thread. The loading
   * screen does the actual loading on that thread.
   */
  public void start()
  {
    titleImageId = loadImage("title", false);

    // Graphical mode loads images for the menu items, the dialog texts and every help screen. Text
    // mode loads string media instead.
    if (graphicalMenus)
    {
      selectedMenuItemImageIds = new int[MENU_ITEM_NAMES.length];
      unselectedMenuItemImageIds = new int[selectedMenuItemImageIds.length];

      for (int i = 0; i < selectedMenuItemImageIds.length; i++)
      {
        selectedMenuItemImageIds[i] = loadImage("gamemenu" + PATH_SEPARATOR + MENU_ITEM_NAMES[i] + '_' + SELECTED_SUFFIX, true);
        unselectedMenuItemImageIds[i] = loadImage("gamemenu" + PATH_SEPARATOR + MENU_ITEM_NAMES[i] + '_' + UNSELECTED_SUFFIX, true);
      }

      quitMessageImageId = loadImage("message" + PATH_SEPARATOR + "quitgame", true);
      pausedImageId = loadImage("message" + PATH_SEPARATOR + "paused", true);
      gameOverImageId = loadImage("message" + PATH_SEPARATOR + "gameover", true);
      yesSelectedImageId = loadImage("message" + PATH_SEPARATOR + "yes_selected", true);
      noSelectedImageId = loadImage("message" + PATH_SEPARATOR + "no_selected", true);
      yesUnselectedImageId = loadImage("message" + PATH_SEPARATOR + "yes_unselected", true);
      noUnselectedImageId = loadImage("message" + PATH_SEPARATOR + "no_unselected", true);
      designedByImageId = loadImage("credits" + PATH_SEPARATOR + "designedby", true);

      helpImageIds = new int[helpScreenCount];

      for (int i = 0; i < helpImageIds.length; i++)
      {
        helpImageIds[i] = loadImage(numberedName("help" + PATH_SEPARATOR + "screen_", i), true);
      }
    }
    else
    {
      textMediaId = loader.addString();
      helpTextId = loader.addString("help.txt", true);
    }

    numbersImageId = loadImage("numbers", false);

    // A background image is loaded only when no background color was configured. A configured
    // color of 000000 also parses to 0 and loads the image.
    if (backgroundColor == 0)
    {
      backgroundImageId = loadImage("background", false);
    }

    backgroundImageIds = new int[backgroundObjectTypes];

    for (int i = 0; i < backgroundObjectTypes; i++)
    {
      // Object images are named by type, from "bgobj_0" up to one less than the type count.
      backgroundImageIds[i] = loadImage("bgobj_" + i, false);
    }

    for (int i = 0; i < creditsImageIds.length; i++)
    {
      creditsImageIds[i] = loadImage(numberedName("credits" + PATH_SEPARATOR + "screen_", i), true);
    }

    bubbleImageId = loadImage("bubs", false);
    bubbleExplodeImageId = loadImage("bubs_x", false);

    burstSoundId = loader.addSound("burst", 0);
    startGameSoundId = loader.addSound("startgame", 0);
    endGameSoundId = loader.addSound("endgame", 0);

    // Started last, so every id field is set before the loading step can run.
    gameThread.start();
  }

  public void destroy()
  {
    try
    {
      // Stop the game loop and wait for its thread to finish.

      Thread moribund = gameThread;
      // Clearing gameThread ends the run loop, and join then waits for the thread to exit. The
      // menu's Quit calls this from the game thread itself, which must not wait for itself.
      gameThread = null;
      if (moribund != Thread.currentThread()) moribund.join();
    }
    catch (Throwable t)
    {
      // For example, an InterruptedException from join is only printed, and destroy still returns.
      t.printStackTrace();
    }
  }

  public void pause()
  {
    // Only the game screen reacts, by moving to STATE_PAUSED. Other screens are left as they are.
    pauseIfPlaying();
  }

  private void pauseIfPlaying()
  {
    if (currentScreen == SCREEN_GAME)
    {
      setMenuState(STATE_PAUSED);
    }
  } // end method pauseIfPlaying()

  /**
   * One frame of logic on the game thread. It handles idle advance, then the background, then
   * loading, then input for the current screen.
   */
  private void updateGame()
  {
    long currentTime = System.currentTimeMillis();
    long screenMillis = currentTime - screenStartTime;
    long frameMillis;

    // The first frame reports zero elapsed time instead of the gap since time zero.
    if (lastUpdateTime == 0)
    {
      frameMillis = 0;
    }
    else
    {
      frameMillis = (currentTime - lastUpdateTime);
    }

    lastUpdateTime = currentTime;

    // After five seconds on the title the idle sequence starts. While it lasts, every screen that
    // has been up for five seconds advances through nextScreenFor.
    if (screenMillis >= IDLE_TIMEOUT_MS)
    {
      if (currentScreen == SCREEN_TITLE)
      {
        if (!idleTriggered)
        {
          idleTriggered = true;
        }
      }

      if (idleTriggered)
      {
        setScreen(nextScreenFor(currentScreen));
      }
    }

    // Runs before the per-screen handlers and clears selectPressed, so a press during the idle
    // sequence goes to the menu instead of paging credits or help.
    if ((idleTriggered || currentScreen == SCREEN_TITLE) && selectPressed)
    {
      selectPressed = false;
      idleTriggered = false;
      setScreen(SCREEN_MENU);
    }

    if (isScreenVisible(currentScreen))
    {
      updateBackground();
    }

    if (currentScreen == SCREEN_LOADING)
    {
      // Each call does part of the loading, and the method returns early until the loader reports
      // done.
      loadFinished = loader.process(200);

      if (!loadFinished)
      {
        return;
      }

      imageFrames = (Image[][]) loader.getMedia();

      if (textMediaId != -1)
      {
        messages = loader.getMedia(textMediaId);
      }

      if (helpTextId != -1)
      {
        String[] lines = loader.getMedia(helpTextId);
        String[][] wrapped = new String[lines.length][];
        // Each line of help text is wrapped separately, 20 pixels narrower than the canvas, and
        // becomes the lines of one help screen.
        int lineWidth = gameCanvas.getWidth() - 20;

        for (int i = 0; i < lines.length; i++)
        {
          String line = lines[i];
          wrapped[i] = TextWrapper.wrapText(largeFont, line, lineWidth, ' ');
        }

        wrappedText = wrapped;
      }

      // soundBank stays null until this point, so playSound does nothing during loading.
      soundBank = (CheekySoundBank) loader.getSoundBank();
      initBackgroundObjects();
      // After the switch, this same frame goes on through the screen checks below for the new
      // screen.
      setScreen(pendingScreen);
    }

    if (currentScreen == SCREEN_MENU)
    {
      if (verticalMoveDelta != 0)
      {
        // Wraps around, so up from item 0 gives -1 and then 3, and down from 3 gives 0.
        menuSelection += verticalMoveDelta;

        if (menuSelection < MENU_START)
        {
          menuSelection += 4;
        }
        else if (menuSelection >= 4)
        {
          menuSelection -= 4;
        }

        verticalMoveDelta = 0;
      }

      if (selectPressed)
      {
        selectPressed = false;

        switch (menuSelection)
        {
          case MENU_START:
            // Entering SCREEN_GAME builds a new board inside setScreen.
            setScreen(SCREEN_GAME);
            break;

          case MENU_HELP:
            returnScreen = SCREEN_TITLE;
            setScreen(helpStartScreen);
            break;

          case MENU_CREDITS:
            returnScreen = SCREEN_TITLE;
            setScreen(creditsStartScreen);
            break;

          case MENU_QUIT:
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            break;
        }
      }
    }
    else if (currentScreen == SCREEN_GAME)
    {
      updateGameScreen(frameMillis);
    }
    else if ((currentScreen >= creditsStartScreen) && (currentScreen <= creditsEndScreen))
    {
      if (selectPressed)
      {
        selectPressed = false;

        // The last credits screen returns to returnScreen and earlier ones step to the next id.
        if (currentScreen == creditsEndScreen)
        {
          setScreen(returnScreen);
        }
        else
        {
          setScreen(currentScreen + 1);
        }
      }
    }
    else if ((currentScreen >= helpStartScreen) && (currentScreen <= helpEndScreen))
    {
      if (selectPressed)
      {
        selectPressed = false;

        // Help screens page the same way as credits, ending at returnScreen.
        if (currentScreen == helpEndScreen)
        {
          setScreen(returnScreen);
        }
        else
        {
          setScreen(currentScreen + 1);
        }
      }
    }
  }

  /**
   * Handles game-screen input. inGame decides whether the board advances this frame, and backKey
   * whether back may open the quit dialog.
   */
  private void updateGameScreen(long frameMillis)
  {
    boolean inGame = true;
    boolean backKey = true;

    if (isYesNoState(menuState))
    {
      inGame = false;
      backKey = false;

      if (horizontalMoveDelta != 0)
      {
        // Clamped, unlike the menu's wrap-around. Right from the last option stays on it.
        selectedOption += horizontalMoveDelta;
        horizontalMoveDelta = 0;

        if (selectedOption < OPTION_YES)
        {
          selectedOption = OPTION_YES;
        }
        else if (selectedOption >= optionCount)
        {
          selectedOption = optionCount - 1;
        }
      }

      if (selectPressed)
      {
        selectPressed = false;
        onMenuSelect(selectedOption);

        // If the choice left the game screen, the rest is skipped, so the discarded board is not
        // updated.
        if (currentScreen != SCREEN_GAME)
        {
          return;
        }
      }
    }
    else
    {
      switch (menuState)
      {
        case STATE_PLAYING:

          if (pausePressed)
          {
            setMenuState(STATE_PAUSED);
            inGame = false;
          }

          break;

        case STATE_PAUSED:
          // The board is frozen while paused, and a second pause press resumes.
          inGame = false;

          if (pausePressed)
          {
            setMenuState(STATE_PLAYING);
          }

          break;

        case STATE_GAME_OVER:

          // The board keeps updating in game over until select returns to the title. Back is
          // ignored in this state.
          if (selectPressed)
          {
            inGame = false;
            setScreen(SCREEN_TITLE);
          }

          backKey = false;
          break;
      }
    }

    if (inGame)
    {
      // Passes the held-key array that setKeyState fills while playing.
      bubbleBoard.update(keyStates);

      // The game-over state, and its end sound, is entered only once.
      if ((bubbleBoard.getStatus() == 1) && (menuState != STATE_GAME_OVER))
      {
        setMenuState(STATE_GAME_OVER);
      }
    }

    if (backPressed)
    {
      backPressed = false;

      // Back opens the quit dialog from playing or paused, but not from game over or the dialog
      // itself.
      if (backKey)
      {
        setMenuState(STATE_QUIT_DIALOG);
      }
    }
  }

  public void run()
  {
    try
    {
      while (gameThread != null)
      {
        // The frame is bracketed by the limiter. An exception thrown inside the loop ends it, and
        // the thread then exits.
        frameLimiter.startFrame();

        updateGame();
        gameCanvas.repaint();
        // The update waits for the paint to finish before the next one, so paint never sees a
        // half-made update. After Quit the host paints no more, so nothing is waited for.
        if (gameThread != null) gameCanvas.serviceRepaints();
        frameLimiter.endFrame();
      }
    }
    catch (Exception e)
    {
      System.out.println("BubbleTots thread exception: " + e.getMessage());
      e.printStackTrace();
    }
  } // end method run()

  /**
   * Switches screens and runs the setup for the one entered. It is called from the game thread,
   * sometimes from inside updateGame.
   */
  private boolean setScreen(int id)
  {
    int prevScreen = currentScreen;

    // Leaving the loading screen counts as a transition, which turns on background drawing in
    // paint.
    if (prevScreen == SCREEN_LOADING)
    {
      transitionCount++;
      pendingScreen = NO_SCREEN;
    }
    else if (prevScreen == SCREEN_GAME)
    {
    }

    currentScreen = id;

    if (currentScreen == SCREEN_LOADING)
    {
      loadFinished = false;
    }
    else if (currentScreen == SCREEN_TITLE)
    {
    }
    else if (currentScreen == SCREEN_GAME)
    {
      // Created once and kept in a static field. It needs the numbers frames, so it can only be
      // made after loading.
      if (digitRenderer == null)
      {
        digitRenderer = new DigitImageRenderer(imageFrames[numbersImageId]);
      }

      // A new board is made for each game, with this class as its listener for burst events.
      bubbleBoard = new BubbleBoard(bubbleCols, bubbleRows, bubbleTypeCount, explosionBubbleCount, rng, this);
      // Slots 0 to 4 hold left, right, up, down and fire, as filled by setKeyState.
      keyStates = new boolean[5];
      menuState = -1;

      setMenuState(STATE_PLAYING);
      // Runs one update of the new game screen at once, before the caller's frame repaints.
      updateGame();
      playSound(startGameSoundId);
    }
    else if ((currentScreen >= helpStartScreen) && (currentScreen <= helpEndScreen))
    {
    }

    // Restarts the idle timer and clears latched input, so the key that caused the switch does not
    // act again on the new screen.
    screenStartTime = System.currentTimeMillis();
    resetInputs();
    System.gc();

    return true;
  } // end method setScreen()

  /**
   * Idle order is title, help screens, credits screens, then title again. With help 6 to 8 and
   * credits 4 to 5 the sequence is 1, 6, 7, 8, 4, 5, 1.
   */
  private int nextScreenFor(int screen)
  {
    if (screen == SCREEN_TITLE)
    {
      return helpStartScreen;
    }
    else if ((screen >= helpStartScreen) && (screen < helpEndScreen))
    {
      return screen + 1;
    }
    else if (screen == helpEndScreen)
    {
      return creditsStartScreen;
    }
    else if ((currentScreen >= creditsStartScreen) && (currentScreen < creditsEndScreen))
    {
      return screen + 1;
    }
    else if (screen == creditsEndScreen)
    {
      return SCREEN_TITLE;
    }
    else
    {
      return SCREEN_TITLE;
    }
  } // end method nextScreenFor()

  /**
   * Sets the overlay state and its side effects. Game over plays the end sound, and the quit
   * dialog picks image or text content.
   */
  private void setMenuState(int index)
  {
    menuState = index;

    switch (menuState)
    {
      case STATE_GAME_OVER:
        playSound(endGameSoundId);
        break;

      case STATE_QUIT_DIALOG:

        if (quitMessageImageId != -1)
        {
          quitMessageImage = imageFrames[quitMessageImageId][0];
        }
        else
        {
          // Text mode reuses messages[5] and messages[4] as the two message lines.
          quitMessageLines = new String[]{messages[5], messages[4]};
        }

        if (yesSelectedImageId != -1)
        {
          yesNoImages = new Image[]{imageFrames[yesSelectedImageId][0], imageFrames[noSelectedImageId][0]};
          yesNoUnselectedImages = new Image[]{imageFrames[yesUnselectedImageId][0], imageFrames[noUnselectedImageId][0]};
          optionCount = yesNoImages.length;
        }
        else
        {
          yesNoTexts = new String[]{messages[2], messages[3]};
          optionCount = yesNoTexts.length;
        }

        // The dialog opens with No selected.
        selectedOption = OPTION_NO;

        break;
    }

    // Clears latched keys, so the pause press that caused this change cannot undo it on the next
    // frame.
    resetInputs();

    if (cheekyCanvas != null)
    {
      cheekyCanvas.stopVibrate();
    }
  } // end method setMenuState()

  private static boolean isYesNoState(int state)
  {
    return (state == STATE_QUIT_DIALOG);
  } // end method isYesNoState()

  /**
   * For the quit dialog, Yes ends the game and returns to the title. Any other option resumes
   * play, even if the game was paused before.
   */
  private void onMenuSelect(int option)
  {
    switch (menuState)
    {
      case STATE_QUIT_DIALOG:

        if (option == OPTION_YES)
        {
          setScreen(SCREEN_TITLE);
        }
        else
        {
          setMenuState(STATE_PLAYING);
        }

        break;
    }
  } // end method onMenuSelect()

  protected void initBackgroundObjects()
  {
    if (backgroundObjectTypes == 0)
    {
      return;
    }

    // Arrays are sized from the configured object count. This runs once, after loading.
    backgroundObjectCount = midlet.getAppPropertyInt("numBackgroundObjects");

    backgroundX = new int[backgroundObjectCount];
    backgroundY = new int[backgroundObjectCount];
    backgroundSpeed = new int[backgroundObjectCount];
    backgroundAlpha = new int[backgroundObjectCount];
    backgroundTypes = new char[backgroundObjectCount];
  } // end method initBackgroundObjects()

  protected void updateBackground()
  {
  } // end method updateBackground()

  protected void updateBackgroundObject(int index)
  {
    // Picks a random type from 0 to backgroundObjectTypes - 1.
    backgroundTypes[index] = (char) rng.nextInt(backgroundObjectTypes);
  } // end method updateBackgroundObject()

  public void keyPressed(int keyCode)
  {
    handleKey(keyCode, true);
  }

  public void keyReleased(int keyCode)
  {
    handleKey(keyCode, false);
  }

  /**
   * Runs on the UI thread. It maps the key to a game action, updates the held state, and latches
   * one-shot flags that the game thread consumes and clears.
   */
  protected void handleKey(int keyCode, boolean isPressed)
  {
    int action = gameCanvas.getGameAction(keyCode);

    setKeyState(action, isPressed);

    if (action == Canvas.LEFT)
    {
      leftHeld = isPressed;

      if (isPressed)
      {
        // A direction delta keeps the last press until updateGame or resetInputs clears it.
        // Presses in between are not counted.
        horizontalMoveDelta = -1;
      }
    }
    else if (action == Canvas.RIGHT)
    {
      rightHeld = isPressed;

      if (isPressed)
      {
        horizontalMoveDelta = 1;
      }
    }
    else if (action == Canvas.UP)
    {
      upHeld = isPressed;

      if (isPressed)
      {
        verticalMoveDelta = -1;
      }
    }
    else if (action == Canvas.DOWN)
    {
      downHeld = isPressed;

      if (isPressed)
      {
        verticalMoveDelta = 1;
      }
    }
    else if (action == Canvas.FIRE)
    {
      if (isPressed)
      {
        // FIRE and GAME_A both count as select.
        selectPressed = true;
      }
    }
    else if (action == Canvas.GAME_A)
    {
      if (isPressed)
      {
        selectPressed = true;
      }
    }
    else if (action == Canvas.GAME_B)
    {
      if (isPressed)
      {
        backPressed = true;
      }
    }
    else if (action == Canvas.GAME_C)
    {
      if (isPressed)
      {
        pausePressed = true;
      }
    }
  } // end method handleKey()

  /**
   * Held keys feed the board only while playing. Before the first game keyStates is null and keys
   * are ignored.
   */
  private void setKeyState(int action, boolean isPressed)
  {
    if (keyStates == null)
    {
      return;
    }

    if (menuState != STATE_PLAYING)
    {
      return;
    }

    if (action == Canvas.FIRE || action == Canvas.GAME_A)
    {
      keyStates[4] = isPressed;
    }
    else if (action == Canvas.LEFT)
    {
      keyStates[0] = isPressed;
    }
    else if (action == Canvas.RIGHT)
    {
      keyStates[1] = isPressed;
    }
    else if (action == Canvas.UP)
    {
      keyStates[2] = isPressed;
    }
    else if (action == Canvas.DOWN)
    {
      keyStates[3] = isPressed;
    }
  } // end method setKeyState()

  private void resetInputs()
  {
    horizontalMoveDelta = 0;
    verticalMoveDelta = 0;

    selectPressed = false;
    pausePressed = false;
    backPressed = false;
  } // end method resetInputs()

  /**
   * Does nothing until loading has set soundBank.
   */
  private void playSound(int index)
  {
    if (soundBank != null)
    {
      soundBank.play(index, 1);
    }
  } // end method playSound()

  private void stopSound(int index)
  {
    if (soundBank != null)
    {
      soundBank.stop(index);
    }
  }

  /**
   * Draws the string in shadowColor one pixel down and right, then in the given color on top.
   */
  protected void drawOutlinedText(Graphics g, String w, int x, int y, int anchor, int color)
  {
    g.setColor(shadowColor);
    g.drawString(w, x + 1, y + 1, anchor);
    g.setColor(color);
    g.drawString(w, x, y, anchor);
  }

  /**
   * Only event 2 is handled, with a sound and a short vibration. Other event ids are ignored.
   */
  public void onBubbleEvent(BubbleBoard board, int eventId)
  {
    switch (eventId)
    {
      case 2:
        // bubbles burst
        playSound(burstSoundId);

        if (cheekyCanvas != null)
        {
          cheekyCanvas.vibrate(100, 50);
        }

        break;

      default:
        break;
    }
  } // end method onBubbleEvent()
}
