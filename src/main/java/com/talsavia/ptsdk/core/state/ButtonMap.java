/*
 * Fixed code-translation tables stored as {from, to} pairs. mapKeyCode and mapScanCode scan their
 * tables linearly and return the second value of the first pair that matches.
 */
package com.talsavia.ptsdk.core.state;

public class ButtonMap {
	public static final int[][] keyCodeMap = new int[][]{
			{304, 96}, {305, 97}, {307, 99}, {308, 100},
			{310, 102}, {311, 103}, {314, 4}, {315, 108},
			{316, 3}, {317, 106}, {318, 107}
	};
	public static final int[][] scanCodeMap = new int[][]{
			{0, 0}, {1, 1}, {3, 11}, {4, 14},
			{2, 17}, {5, 18}, {16, 15}, {17, 16}
	};
	public static final int[][] passThroughMap = new int[][]{
			{19, 19}, {20, 20}, {21, 21}, {22, 22},
			{96, 96}, {97, 97}, {99, 99}, {100, 100},
			{106, 106}, {107, 107}, {108, 108}, {4, 4},
			{3, 3}
	};
	public static final int[][] dpadMap = {
			{0, 241},
			{1, 241},
			{11, 242},
			{14, 242},
			{17, 243},
			{18, 244},
			{15, 240},
			{16, 240},
			{12, 245},
			{13, 245}
	};

	/**
	 * Returns -1 when there is no match; for example mapKeyCode(304) returns 96, while
	 * mapKeyCode(0) returns -1.
	 */
	public static int mapKeyCode(int keyCode) {
		for (int[] mapping : keyCodeMap) {
			if (mapping[0] == keyCode) {
				return mapping[1];
			}
		}
		return -1;
	}

	/**
	 * For example, mapScanCode(3) returns 11, while mapScanCode(9) finds no pair and returns -1.
	 */
	public static int mapScanCode(int scanCode) {
		for (int[] mapping : scanCodeMap) {
			if (mapping[0] == scanCode) {
				return mapping[1];
			}
		}
		return -1;
	}
}
