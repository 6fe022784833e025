/*
 * Pooled wrapper of java.util.Random, seeded by the truncated clock or a given int.
 */
package unnamed;

import java.util.Random;

public final class RandomSource extends PooledObject
{
	private Random random;

	public RandomSource()
	{
		this((int)System.currentTimeMillis());
	}
	
	public RandomSource(int seed)
	{
		super((byte)21);
		this.random = new Random(seed);
	}

	/**
	 * Clearing the sign bit keeps results in 0 to bound - 1.
	 */
	public final int nextBounded(int bound)
	{
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}

	public final int nextInt()
	{
		return random.nextInt();
	}
}
