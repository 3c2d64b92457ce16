/*
 * Rounds up on a positive remainder: divideRoundUp(7, 2) is 3 + 1 = 4.
 */
package unnamed;

public final class MathUtil {
	public static int divideRoundUp(int dividend, int divisor) {
		return dividend / divisor + (dividend % divisor > 0 ? 1 : 0);
	}

}
