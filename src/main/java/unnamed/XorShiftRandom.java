package unnamed;

import java.util.Random;

/**
 * Fast pseudo-random number generator based on the Xorshift algorithm.
 * <p>
 * This class provides a lightweight alternative to {@link Random} by using a
 * 64-bit xorshift generator.
 * </p>
 * <ul>
 * <li>No synchronized locking</li>
 * <li>Deterministic behaviour for reproducibility when using a seed</li>
 * <li>Lightweight implementation suitable for games</li>
 * </ul>
 * <p>
 * This generator is not cryptographically secure and should not be used for
 * security sensitive purposes.
 * </p>
 */
public class XorShiftRandom extends Random {

	/** Internal generator state. */
	private long state;

	/**
	 * Creates a randomizer seeded with the current system time.
	 */
	public XorShiftRandom() {
		setSeed(System.currentTimeMillis());
	}

	/**
	 * Creates a randomizer with a fixed seed for deterministic behaviour.
	 * 
	 * @param seed initial seed value
	 */
	public XorShiftRandom(final long seed) {
		setSeed(seed);
	}

	/**
	 * Generates up to 32 random bits from the internal generator.
	 * 
	 * @param bits number of bits to generate
	 * @return random value containing the requested number of bits
	 */
	protected int next(final int bits) {
		if (bits <= 0) throw new IllegalArgumentException("XorShiftRandom.next() numberOfBits must be positive");
		// This keeps the low bits of one nextLong. bits must be 1 to 32 for the int to hold them;
		// e.g. 24 gives 0 to 16777215.
		return (int) (nextLong() & ((1L << bits)-1));
	}

	/**
	 * Returns the next pseudorandom {@code int} value.
	 */
	public int nextInt() {
		// The result is the low 32 bits of the next state.
		return (int) nextLong();
	}

	/**
	 * Returns the next pseudorandom {@code long} value using the Xorshift
	 * generator.
	 */
	public long nextLong() {
		long x = state;
		x ^= (x << 21);
		x ^= (x >>> 35);
		x ^= (x << 4);
		state = x;
		return x;
	}

	/**
	 * Sets the generator seed.
	 * <p>
	 * Calling this method restarts the generator state and allows reproducible
	 * random sequences.
	 * </p>
	 * 
	 * @param seed new internal seed
	 */
	public void setSeed(final long seed) {
		// A zero state would stay zero forever, since every shift-and-xor of 0 yields 0. So seed 0
		// is replaced by a fixed non-zero value.
		state = seed == 0 ? 0x9E3779B97F4A7C15L : seed;
	}

	/**
	 * Returns a random integer in the range {@code [0, range)}.
	 * <p>
	 * The remainder is taken before the absolute value, so
	 * {@code Integer.MIN_VALUE} never reaches {@code Math.abs}.
	 * </p>
	 * 
	 * @param range exclusive upper bound
	 * @return random integer within {@code [0, range)}
	 */
	public int nextInt(final int range) {
		// A zero range throws ArithmeticException from %. A negative range gives [0, |range|).
		return Math.abs(nextInt() % range);

	}

	/**
	 * Returns a pseudo-random double in the range {@code [0.0, 1.0)}.
	 * <p>
	 * The result is generated using 53 random bits to match the precision of a
	 * double mantissa.
	 * </p>
	 */
	public double nextDouble() {
		// This consumes two states: 26 bits shifted above 27 bits form a 53-bit value, which is
		// divided by 2^53.
		return (((long) next(26) << 27) + next(27)) / (double) (1L << 53);
	}

	/**
	* Returns a pseudo-random float in the range [0, 1).
	*/
	public float nextFloat() {
		return next(24) / ((float) (1 << 24));
	}
	
	
}
