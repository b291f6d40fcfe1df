package NorreNor;

import com.pelvoza.J2ME.CheekyMIDlet;
import com.pelvoza.J2ME.GameJ2ME;

// Class BubbleTotsMIDlet
    /** The start class that the JAD's MIDlet-1 names: runs the bubble game
     *  with its drifting background.
     */
    public class BubbleTotsMIDlet
extends CheekyMIDlet
{
    protected   GameJ2ME    createGame  ()
    {
        return new BubbleTotsGameJ2ME();
    }
} // class BubbleTotsMIDlet
