package com.ralvivan.support.util;

/**
 * Byte conversions.
 */
public final class ByteUtils
{
	private ByteUtils()
	{
	}

	/**
	 * Whole numbers as big-endian bytes, highest byte first, both ways.
	 */
	public static final class Codec
	{
		private Codec()
		{
		}

		/** The lowest length bytes of value. */
		public static byte[] toBytes(long value, int length)
		{
			byte[] bytes = new byte[length];
			for (int i = length - 1; i >= 0; i--)
			{
				bytes[i] = (byte) value;
				value >>= 8;
			}
			return bytes;
		}

		public static int toInt(byte[] bytes)
		{
			int value = 0;
			for (byte b : bytes)
			{
				value = (value << 8) | (b & 0xff);
			}
			return value;
		}
	}
}
