package com.pelvoza.J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas that a game draws on: passes paint and key events to the game, and vibrates the
 * phone for it.
 */
public class CheekyCanvas
extends Canvas
{
	private MIDlet   midlet;
	private GameJ2ME game;

	public CheekyCanvas(
			MIDlet   midlet,
			GameJ2ME game)
	{
		this.midlet = midlet;
		this.game   = game;
	}

	protected void paint(Graphics g)
	{
		game.paint(g);
	}

	protected void keyPressed(int keyCode)
	{
		game.keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		game.keyReleased(keyCode);
	}

	/**
	 * Vibrates for duration ms. MIDP sets no strength, so strength is not used.
	 */
	public void vibrate(
			int duration,
			int strength)
	{
		Display.getDisplay(midlet).vibrate(duration);
	}

	public void stopVibrate()
	{
		// A duration of 0 stops the vibrator.
		Display.getDisplay(midlet).vibrate(0);
	}
}
