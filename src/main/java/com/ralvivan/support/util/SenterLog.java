/*
 * Wraps android.util.Log calls behind on/off flags. The static methods take a tag on each call and
 * check logEnabled before writing. TaggedLogger holds a fixed tag and its own enabled flag, and
 * joins any number of objects into one message. A default TaggedLogger takes its tag from the
 * class name found a fixed number of frames up the current stack trace.
 */
package com.ralvivan.support.util;

import android.util.Log;

public class SenterLog
{
	// logging is on only while this class keeps its original simple name
	final private static boolean logEnabled = "SenterLog".equals(SenterLog.class.getSimpleName());

	public SenterLog()
	{
	}

	public static boolean isLoggable()
	{
		return logEnabled;
	}

	public static void logAssert(final String tag, final String message)
	{
		if (logEnabled)
		{
			// Prefixing with "" turns a null message into the text "null" instead of passing null
			// on to Log.
			Log.println(Log.ASSERT, tag, "" + message);
		}
	}

	public static void logError(final String tag, final String message)
	{
		if (logEnabled)
		{
			Log.e(tag, "" + message);
		}
	}

	public static void logWarn(final String tag, final String message)
	{
		if (logEnabled)
		{
			Log.w(tag, "" + message);
		}
	}

	public static void logInfo(final String tag, final String message)
	{
		if (logEnabled)
		{
			Log.i(tag, "" + message);
		}
	}

	public static void logDebug(final String tag, final String message)
	{
		if (logEnabled)
		{
			Log.d(tag, "" + message);
		}
	}

	public static void logVerbose(final String tag, final String message)
	{
		if (logEnabled)
		{
			Log.v(tag, "" + message);
		}
	}

	/**
	 * Concatenates the objects with no separator, so ("x=", 5) logs "x=5". toString is called on
	 * each element, so no element may be null, unlike joinMessages.
	 */
	public static void logVerboseAll(final String tag, Object... objects)
	{
		if (logEnabled)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < objects.length; i++)
			{
				sb.append(objects[i].toString());
			}
			Log.v(tag, "" + sb.toString());
		}
	}

	public static final class TaggedLogger
	{
		private final String tag;
		/**
		 * Fixed per instance and tested instead of logEnabled, so an Always logger writes even
		 * while the static methods stay silent.
		 */
		private final boolean enabled;

		public static enum LogLevel
		{
			/**
			 * Debugging turns output off, Always turns it on whatever logEnabled is, and Auto
			 * copies logEnabled.
			 */
			Debugging, Always, Auto
		}

		public static TaggedLogger createDefault()
		{
			return new TaggedLogger(-1);
		}

		public static TaggedLogger create(final String tag, final LogLevel logLevel)
		{
			return new TaggedLogger(tag, logLevel);
		}

		/**
		 * A tagLayer of -1 becomes callerTag(0). callerFrame then probes depth 3 + 1 = 4, and
		 * callerTag reads the class name at index 4 of a fresh stack trace. Adding a frame between
		 * the caller and this constructor changes which class that index names.
		 */
		private TaggedLogger(int tagLayer)
		{
			this.tag = callerTag(-1 - tagLayer);
			this.enabled = logEnabled;
		}

		private TaggedLogger(final String tag, final LogLevel logLevel)
		{
			this.tag = tag;
			switch (logLevel)
			{
				case Debugging:
					this.enabled = false;
					break;
				case Always:
					this.enabled = true;
					break;
				case Auto:
					this.enabled = logEnabled;
					break;

				default:
					throw new IllegalArgumentException();
			}
		}

		public void logAssert(final Object... objects)
		{
			if (enabled)
			{
				Log.println(Log.ASSERT, this.tag, joinMessages(objects));
			}
		}

		public void logError(final Object... objects)
		{
			if (enabled)
			{
				Log.e(this.tag, joinMessages(objects));
			}
		}

		public void logWarn(final Object... objects)
		{
			if (enabled)
			{
				Log.w(this.tag, joinMessages(objects));
			}
		}

		public void logInfo(final Object... objects)
		{
			if (enabled)
			{
				Log.i(this.tag, joinMessages(objects));
			}
		}

		public void logDebug(final Object... objects)
		{
			if (enabled)
			{
				Log.d(this.tag, joinMessages(objects));
			}
		}

		public void logVerbose(final Object... objects)
		{
			if (enabled)
			{
				Log.v(this.tag, joinMessages(objects));
			}
		}

		/**
		 * Appends each object with no separator, so ("id ", 7, null) gives "id 7null". A null
		 * array gives "null".
		 */
		private static String joinMessages(final Object... objects)
		{
			if (objects == null)
			{
				return "null";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < objects.length; i++)
			{
				sb.append(objects[i]);
			}
			return sb.toString();
		}

		private static String callerTag(final int tagLayer)
		{
			if (tagLayer > 0)
				throw new IllegalArgumentException();

			if (callerFrame(tagLayer - 1) != null)
			{
				// The depth that callerFrame probed: one frame less deep here, it is the class
				// that called createDefault.
				String str = Thread.currentThread().getStackTrace()[4 - tagLayer].getClassName();
				return str.substring(str.lastIndexOf(".") + 1);
			} else
				return "SenterLog";
		}

		/**
		 * Depth is 3 plus the magnitude of the argument, so -1 gives index 4. A stack no deeper
		 * than that yields element 0, and an empty one yields null, which is the only case where
		 * callerTag falls back to "SenterLog".
		 */
		private static StackTraceElement callerFrame(final int layerOfFrameUpToTop)
		{
			if (layerOfFrameUpToTop > 0)
				throw new IllegalArgumentException();

			int depth = 1 + 2;
			depth += Math.abs(layerOfFrameUpToTop);

			StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
			if (stacks.length > 0)
			{
				if (stacks.length > depth)
				{
					return Thread.currentThread().getStackTrace()[depth];
				} else
				{
					return Thread.currentThread().getStackTrace()[0];
				}
			}
			return null;
		}

	}

	/**
	 * Calls the constructor directly, so the caller sits as many frames above it as with
	 * createDefault, and the stack lookup reads the same index.
	 */
	public static TaggedLogger createDefaultLogger()
	{
		return new TaggedLogger(-1);
	}

	public static TaggedLogger createLogger(final String tag, final TaggedLogger.LogLevel logLevel)
	{
		return new TaggedLogger(tag, logLevel);
	}
}
