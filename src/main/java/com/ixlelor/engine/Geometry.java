/*
 * Rounded pixel distance for an offset: (3,4) gives 5.
 */
package com.ixlelor.engine;

public class Geometry {
	// rounded Euclidean length
	public static int distance(int dx, int dy) {
		return (int) Math.round(Math.hypot(dx, dy));
	}
}
