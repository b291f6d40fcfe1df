package com.pelvoza.J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * What a CheekyMIDlet and its CheekyCanvas call on the game that they run.
 */
public interface GameJ2ME
{
	/**
	 * Reads the game's settings from the MIDlet and keeps the canvas that it draws on.
	 */
	public void init(CheekyMIDlet midlet, Canvas canvas);

	/**
	 * Registers the media with the MIDlet's loader and starts the game loop; runs after init.
	 */
	public void start();

	public void pause();

	/**
	 * Stops the game loop.
	 */
	public void destroy();

	public void paint(Graphics g);

	public void keyPressed(int keyCode);

	public void keyReleased(int keyCode);
}
