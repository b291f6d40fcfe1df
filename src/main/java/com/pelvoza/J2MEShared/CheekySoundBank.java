package com.pelvoza.J2MEShared;

/**
 * Plays the sounds that a loader hands out.
 */
public interface CheekySoundBank
{
	public void play(
			int id,
			int loops);

	public void stop(
			int id);
}
