/*
 * One shared Random; nextInt(n) gives 0 to n-1 and needs n > 0.
 */
package com.ixlelor.engine;

import java.util.Random;

public class RandomUtil {
	private static final Random random = new Random();

	public static int nextInt(int n) {
		return random.nextInt(n);
	}
}
