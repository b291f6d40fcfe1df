package NorreNor;

import app.bubbles.BubbleGameCanvas;

import javax.microedition.lcdui.Image;

// Class BubbleTotsGameJ2ME
    /** Game canvas that moves the background objects from left to right
     *  across the screen.
     */
    public class BubbleTotsGameJ2ME
extends BubbleGameCanvas
{
    // protected Method initBackgroundObjects
    /** Sets the area and speed range of the background objects from the
     *  scale and the size of the first background image, then places them.
    */

    protected   void initBackgroundObjects ()
    {
        // Runs before the fields below are set.
        super.initBackgroundObjects();

        // All objects are sized from the first frame of the first background image, so
        // backgroundImageIds must not be empty.
        Image sampleImage = imageFrames[backgroundImageIds[0]][0];

        int scale = rng.getScale();
        int imageWidth = sampleImage.getWidth();

        // Positions and speeds are kept multiplied by scale. Speeds run from scale/5 up to scale.
        // Objects start half an image width left of the screen and restart half a width past the
        // right edge. Example: scale 256, width 176, image 40 gives speed 51..256, start -5120,
        // restart 50176.
        backgroundMinSpeed = 1 * scale / 5;
        backgroundMaxSpeed = 1 * scale ;
        backgroundStartX = scale * (-imageWidth / 2);
        backgroundEndX = scale * (gameCanvas.getWidth() + imageWidth / 2);
        backgroundMinY = scale * 0;
        backgroundMaxY = scale * gameCanvas.getHeight();

        for (int i=0; i<backgroundObjectCount ; i++)
        {
            updateBackgroundObject (i);

            // spread the starting x positions across the screen
            backgroundX[i] += rng.nextRandom(backgroundEndX - backgroundStartX);
        }
    }

    // protected Method updateBackground
    /** Moves each background object by its speed and restarts those that
     *  have passed the right edge.
    */

    protected   void    updateBackground    ()
    {
        if (backgroundObjectTypes > 0)
        {
            for(int i=0;i<backgroundObjectCount;++i)
            {
                backgroundX[i] += backgroundSpeed[i];
                // Restarts at the left edge once the right-hand limit is reached.
                if (backgroundX[i] >= backgroundEndX)    updateBackgroundObject(i);
            }
        }
    }

    // protected Method updateBackgroundObject
    /** Places the object at the left edge with a random height and a
     *  speed that depends on its id.
    */

    protected   void    updateBackgroundObject  (
        int                 id)// id of object to be   updated
    {
        super.updateBackgroundObject(id);

        backgroundX[id] = backgroundStartX;
        backgroundY[id] = backgroundMinY + rng.nextRandom(backgroundMaxY-backgroundMinY);
        // Speed grows linearly with id. Id 0 gets the lowest speed, and no id reaches the top,
        // since id < count. Example: 51 + id*205/4 gives 51, 102, 153, 204.
        backgroundSpeed[id] = backgroundMinSpeed +
                                (id * (backgroundMaxSpeed - backgroundMinSpeed)) /
                                backgroundObjectCount;
    }
    
} // class BubbleTotsGameJ2ME
