/*
 * Formats a non-negative integer as decimal digits in a reusable buffer and exposes them as a
 * CharSequence without building a String. A set call must fill the buffer before any read, and the
 * float overloads round before formatting.
 */
package com.belrimex.yourcity.utils;

public class IntegerCharArray implements CharSequence {
	private static final int BUFFER_LEN = 16;
	private static final char[] numToString = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
	
	// digits are stored least significant first; charAt reads them reversed
	private char[] buffer = new char[BUFFER_LEN];
	private int count;
	
	@Override
	public int length() {
		return count;
	}

	@Override
	public char charAt(int index) {
		return buffer[count - 1 - index];
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return null;
	}
	
	public IntegerCharArray set (int number) {
		count = 0;
		// Each pass isolates one digit: for 305, i=1 gives 5, i=10 gives 0, i=100 gives 3, then
		// i=1000 exceeds 305 and ends the loop with count 3.
		if (number > 9) 
			for (int i = 1; i <= number; i *= 10) {
				int num = number % (i * 10);
				num /= i;
				buffer[count++] = numToString[num];
			}
		else
			buffer[count++] = numToString[number];
		return this;
	}
	
	public IntegerCharArray set (int number, int numberOfSignificativeDigits) {
		set(number);
		// Zeros appended after the digits read back as leading zeros, so set(7, 3) reads 007;
		// padding stops at the 16-slot buffer.
		while (count < Math.min(BUFFER_LEN, numberOfSignificativeDigits))
			buffer[count++] = '0';
		return this;
	}
	
	public IntegerCharArray set (float number) {
		// Math.round picks the nearest int, so 2.5f formats as 3.
		return set(Math.round(number));
	}
	
	public IntegerCharArray set (float number, int numberOfSignificativeDigits) {
		return set(Math.round(number), numberOfSignificativeDigits);
	}
}
