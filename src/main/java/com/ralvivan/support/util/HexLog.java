package com.ralvivan.support.util;

/**
 * Logs bytes as hex text.
 */
public final class HexLog
{
	private HexLog()
	{
	}

	public enum Dumper
	{
		INSTANCE;

		/**
		 * Logs the message followed by each byte as two hex digits, separated by spaces.
		 */
		public void dump(String tag, String message, byte[] bytes)
		{
			StringBuilder sb = new StringBuilder(message);
			for (byte b : bytes)
			{
				sb.append(String.format(" %02X", b & 0xff));
			}
			SenterLog.logDebug(tag, sb.toString());
		}
	}
}
