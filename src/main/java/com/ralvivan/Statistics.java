package com.ralvivan;

import java.nio.charset.StandardCharsets;

/**
 * Use counts of the device's functions.
 */
public final class Statistics
{
	private Statistics()
	{
	}

	/**
	 * One count of one function, sent as the UTF-8 text "function:count", e.g. "Barcode:3".
	 */
	public static final class Record
	{
		private final String function;
		private final int count;

		private Record(String function, int count)
		{
			this.function = function;
			this.count = count;
		}

		public String getFunction()
		{
			return function;
		}

		public int getCount()
		{
			return count;
		}

		/**
		 * null for anything that is not a function name, a colon and a whole number.
		 */
		public static Record parse(byte[] message)
		{
			if (message == null)
			{
				return null;
			}
			final String text = new String(message, StandardCharsets.UTF_8);
			final int colon = text.indexOf(':');
			if (colon <= 0)
			{
				return null;
			}
			try
			{
				return new Record(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
	}
}
