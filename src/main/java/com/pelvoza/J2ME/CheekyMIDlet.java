package com.pelvoza.J2ME;

import com.pelvoza.J2ME.JarLoader.CheekyLoaderDietText;
import com.pelvoza.J2MEShared.ckyLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that runs one game: it makes the loader, the canvas and the game, joins them and
 * passes the host's calls on to the game. The start class names the game in createGame.
 */
public abstract class CheekyMIDlet
extends MIDlet
{
	public ckyLoader m_loader;

	private GameJ2ME game;

	/**
	 * The game that this MIDlet runs.
	 */
	protected abstract GameJ2ME createGame();

	protected void startApp()
	{
		// The host calls startApp again when it resumes the MIDlet, and the game is kept.
		if (game != null) return;

		m_loader = new CheekyLoaderDietText();
		m_loader.init(this);

		game = createGame();
		CheekyCanvas canvas = new CheekyCanvas(this, game);
		game.init(this, canvas);
		game.start();

		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
		game.pause();
	}

	/**
	 * Stops the game. Public and free of checked exceptions, so that the game can call it when
	 * the player quits.
	 */
	public void destroyApp(
			boolean unconditional)
	{
		game.destroy();
	}

	/**
	 * The application property as a number, 0 when it is absent.
	 */
	public int getAppPropertyInt(
			String key)
	{
		String value = getAppProperty(key);

		if (value == null) return 0;

		return Integer.parseInt(value);
	}

	/**
	 * Draws the loader's logo in the middle and the loading bar below it.
	 */
	public void paintLoaderScreen(
			Graphics g)
	{
		int x      = g.getClipX();
		int y      = g.getClipY();
		int width  = g.getClipWidth();
		int height = g.getClipHeight();

		Image logo = (Image)m_loader.getPreloadedMedia(0);

		if (logo != null)
		{
			g.drawImage(logo, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		// Example: a 176 px wide screen gives a bar of 132 px from x 22.
		m_loader.drawLoadingBar(g, x + width / 8, y + height * 3 / 4, width * 3 / 4, 6, 0x00ffffff);
	}
}
