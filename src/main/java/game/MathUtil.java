package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class MathUtil
{
	private static Random random = new Random(System.currentTimeMillis());

	public static final int clamp(int v, int min, int max)
	{
		return v < min ? min : (v > max ? max : v);
	}

	/** Random value from min to max, both included. */
	public static final int randomInt(int min, int max)
	{
		// The unsigned shift keeps the value non-negative before the modulo; max <= min returns
		// min.
		return max <= min ? min : min + (random.nextInt() >>> 1) % (max - min + 1);
	}

	public static final void reset()
	{
		random = new Random(System.currentTimeMillis());
	}

	public static final short[] readShortArray(DataInputStream dis) throws IOException
	{
		short[] a = new short[dis.readShort()];
		for (int i = 0; i < a.length; a[i++] = dis.readShort())
			;
		return a;
	}

	/** Writes value in the given radix to buf at off and returns the number of chars written. */
	public static final int formatInt(int value, int radix, char[] buf, int off)
	{
		int n = 0;
		if (value < 0)
		{
			buf[off + n++] = '-';
			value = -value;
		}
		int digits = 1;
		// Digits are counted first so the loop below writes them right to left, e.g. 255 in radix
		// 16 writes "ff" and returns 2.
		for (int v = value; (v /= radix) > 0; digits++)
			;
		for (int i = off + n + digits; --i >= off + n; value /= radix)
		{
			buf[i] = "0123456789abcdefghijklmnopqrstuvwxyz".charAt(value % radix);
		}
		return n + digits;
	}

	/** The value in decimal with a ',' between groups of three digits. */
	public static final String formatNumber(int value)
	{
		StringBuffer sb = new StringBuffer(Integer.toString(value));
		// The bound stops before the sign: -123456 becomes "-123,456", and 1234567 becomes
		// "1,234,567".
		for (int i = sb.length() - 3; i > (value < 0 ? 1 : 0); i -= 3)
		{
			sb.insert(i, ',');
		}
		return sb.toString();
	}

	public static final int sqrt(int v)
	{
		int r = 0;
		// Bitwise integer root, rounded down: sqrt(10) is 3; a negative input gives 0.
		for (int bit = 1 << 30; bit > 0; bit >>= 2)
		{
			if (v >= r + bit)
			{
				v -= r + bit;
				r = (r >> 1) + bit;
			}
			else
			{
				r >>= 1;
			}
		}
		return r;
	}
}
