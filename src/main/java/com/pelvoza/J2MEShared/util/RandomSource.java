package com.pelvoza.J2MEShared.util;

import java.util.Random;

/**
 * Random numbers, and the scale at which the game keeps positions and speeds as whole numbers.
 */
public class RandomSource
extends Random
{
	private int scale;

	/**
	 * Example: scale 1000 keeps a position of 2.5 cells as 2500.
	 */
	public RandomSource(
			int scale)
	{
		this.scale = scale;
	}

	public int getScale(
	)
	{
		return scale;
	}

	/**
	 * A number from 0 up to range less 1.
	 */
	public int nextRandom(
			int range)
	{
		return nextInt(range);
	}
}
