package com.pelvoza.J2ME;

/**
 * Keeps a loop at no more than a given number of frames a second, by sleeping away what is left
 * of each frame.
 */
public class FrameLimiter
{
	private long frameTime;
	private long frameStart;

	public FrameLimiter(int framesPerSecond)
	{
		// Example: 30 frames a second gives 33 ms a frame.
		frameTime = 1000 / framesPerSecond;
	}

	public void startFrame()
	{
		frameStart = System.currentTimeMillis();
	}

	/**
	 * Sleeps until the frame started by startFrame has lasted its time. A frame that took longer
	 * returns at once.
	 */
	public void endFrame()
	{
		long wait = frameStart + frameTime - System.currentTimeMillis();

		if (wait > 0)
		{
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException ie)
			{
			}
		}
	}
}
