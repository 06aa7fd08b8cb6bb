package com.ralvivan.support.util;

/**
 * Options of a serial line.
 */
public final class SerialOptions
{
	private SerialOptions()
	{
	}

	/** The character frame. */
	public static final class Format
	{
		private Format()
		{
		}

		public enum CharSize
		{
			CSize8
		}

		public enum Parity
		{
			Event
		}

		public enum StopBits
		{
			StopBits1
		}
	}
}
