/*
 * Runs one shell command as a child process and returns its output lines, stdout first and then
 * stderr. execShellWithHandler picks the launch form from the device type, while execShellSh
 * always uses sh -c. Otherwise both follow the same flow: two tasks submitted to TaskRunner read
 * the two pipes, each line may be forwarded to an optional Handler, and the calling thread blocks
 * until both readers finish before destroying the process. A per-thread flag in threadDebugFlags,
 * set and cleared by the calling thread, controls debug logging.
 */
package com.ralvivan.support.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.ralvivan.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class ShellCommand
{
	final private static String TAG = "CommShell";
	final private static boolean DEBUG = true;

	/**
	 * Keyed by the Thread object, so an entry stays until that thread calls clearThreadDebug. The
	 * two exec methods read it with different defaults when no entry exists.
	 */
	final private static ConcurrentHashMap<Thread, Boolean> threadDebugFlags = new ConcurrentHashMap<Thread, Boolean>();

	public final static void setThreadDebug(final boolean on)
	{
		threadDebugFlags.put(Thread.currentThread(), on);
	}

	public final static void clearThreadDebug()
	{
		threadDebugFlags.remove(Thread.currentThread());
	}

	/**
	 * Blocks until the command's output is fully read; with no Handler, lines go only into the
	 * returned list.
	 */
	public final static List<String> execShell(final String command)
	{
		return execShellWithHandler(command, null);
	}

	public final static List<String> execShellWithHandler(final String command, final Handler handler)
	{
		// per-thread debug flag, enabled when the thread has not set one
		final Boolean flag = threadDebugFlags.get(Thread.currentThread());
		final boolean debug = flag == null ? DEBUG : flag;

		if (debug)
		{
			SenterLog.logDebug(TAG, "postShellComm :" + command);
		}

		// Read only when debug is set, so the 0 is never used as a start time.
		final long startMillis = debug ? SystemClock.elapsedRealtime() : 0;

		final AtomicReference<Handler> handlerRef = new AtomicReference<Handler>(handler);

		String[] cmd = null;
		final Device.DeviceType deviceType = Device.instance().getDeviceType();
		// ST317, ST306B, ST907 and ST307 run the command through sh -c. ST908, ST327, ST917 and
		// Unknown pass it to senteragent after a fresh random UUID. Any other type throws
		// IllegalStateException before a process starts.
		switch (deviceType)
		{
			case ST317:
			case ST306B:
			case ST907:
			case ST307:
				cmd = new String[] { "sh", "-c", command };
				break;
			case ST908:
			case ST327:
			case ST917:
			case Unknown:
				cmd = new String[] { "/system/bin/senteragent", UUID.randomUUID().toString(), command };
				break;
			default:
				throw new IllegalStateException();
		}

		// Each reader task writes only its own list, and the caller reads them only after both
		// Futures complete. Future.get orders those writes before the caller's reads.
		final List<String> resultLines = new ArrayList<String>();
		final List<String> currentStdoutResultLines = new ArrayList<String>();
		final List<String> currentStderrResultLines = new ArrayList<String>();

		try
		{
			Process p = Runtime.getRuntime().exec(cmd);

			final BufferedReader currentStdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
			final BufferedReader currentErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			// Reads stdout until end of stream; an IOException ends the loop but keeps the lines
			// already collected.
			final Future<?> futureStdout = TaskRunner.submit(new Runnable() {
				@Override
				public void run()
				{
					String line = null;
					try
					{
						while ((line = currentStdout.readLine()) != null)
						{
							if (debug)
							{
								SenterLog.logVerbose(TAG, "postShellComm :" + command + ":" + line);
							}

							Handler handler = handlerRef.get();
							if (handler != null)
							{
								// Stdout and stderr lines both arrive as what = 1 with the text
								// under key Result, so the Handler cannot tell the two streams
								// apart.
								Message msg = new Message();
								msg.what = 1;
								Bundle bundle = new Bundle();
								bundle.putString("Result", line);
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
							currentStdoutResultLines.add(line);
						}
					} catch (IOException e)
					{
						e.printStackTrace();
						if (debug)
						{
							SenterLog.logError(TAG, "postShellComm :" + command + ":" + e.toString());
						}
					}
				}
			});
			// Mirrors the stdout reader but fills currentStderrResultLines and tags its log lines
			// with err.
			final Future<?> futureStderr = TaskRunner.submit(new Runnable() {
				@Override
				public void run()
				{
					String line = null;
					try
					{
						while ((line = currentErr.readLine()) != null)
						{
							if (debug)
							{
								SenterLog.logVerbose(TAG, "postShellComm :err:" + command + ":" + line);
							}
							Handler handler = handlerRef.get();
							if (handler != null)
							{
								Message msg = new Message();
								msg.what = 1;
								Bundle bundle = new Bundle();
								bundle.putString("Result", line);
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
							currentStderrResultLines.add(line);
						}
					} catch (IOException e)
					{
						e.printStackTrace();
						if (debug)
						{
							SenterLog.logError(TAG, "postShellComm :err:" + command + ":" + e.toString());
						}
					}
				}
			});

			// wait for both readers; an interrupt is remembered and restored afterwards
			boolean interrupted = false;
			// An interrupt during either get sets interrupted and jumps back to the stdout get.
			// The exception clears the interrupt status, so the retry blocks normally, and an
			// already finished stdout future returns at once. For example, if the thread is
			// interrupted while waiting on stderr, the loop reruns the stdout get instantly, waits
			// on stderr again, then re-raises the interrupt and breaks.
			do
			{
				try
				{
					futureStdout.get();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					interrupted = true;
					continue;
				} catch (ExecutionException e)
				{
					// A reader that failed is only printed; lines it collected before failing are
					// still returned.
					e.printStackTrace();
				}
				try
				{
					futureStderr.get();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					interrupted = true;
					continue;
				} catch (ExecutionException e)
				{
					e.printStackTrace();
				}

				if (interrupted)
				{
					Thread.currentThread().interrupt();
				}
				break;
			} while (true);
			// Both readers are done: this closes the process's pipes and ends it if it still runs.
			p.destroy();

		} catch (IOException e)
		{
			// Reached when the process cannot be started; the lists are still empty, so an empty
			// list is returned.
			e.printStackTrace();
			if (debug)
			{
				SenterLog.logError(TAG, "postShellComm :err:" + command + ":" + e.toString());
			}
		}

		// Stdout lines come before all stderr lines whatever their timing, so stdout a, b and
		// stderr e give [a, b, e]. No exit status is read.
		resultLines.addAll(currentStdoutResultLines);
		resultLines.addAll(currentStderrResultLines);
		// 返回结果
		if (debug)
		{
			SenterLog.logVerbose(TAG,
					"postShellComm :" + command + " completed:expensed " + (SystemClock.elapsedRealtime() - startMillis) + "ms");
		}

		return resultLines;
	}

	/**
	 * Same flow as execShellWithHandler, but always runs sh -c whatever the device type, and keeps
	 * debug logging off unless the thread set its flag to true.
	 */
	public static final List<String> execShellSh(final String command, final Handler handler)
	{
		// per-thread debug flag, disabled when the thread has not set one
		final Boolean flag = threadDebugFlags.get(Thread.currentThread());
		final boolean debug = flag == null ? false : flag;

		if (debug)
		{
			SenterLog.logDebug(TAG, "postShellComm :" + command);
		}

		final long startMillis = debug ? SystemClock.elapsedRealtime() : 0;

		final AtomicReference<Handler> handlerRef = new AtomicReference<Handler>(handler);

		String[] cmd = new String[] { "sh", "-c", command };

		final List<String> resultLines = new ArrayList<String>();
		final List<String> currentStdoutResultLines = new ArrayList<String>();
		final List<String> currentStderrResultLines = new ArrayList<String>();

		try
		{
			Process p = Runtime.getRuntime().exec(cmd);

			final BufferedReader currentStdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
			final BufferedReader currentErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			final Future<?> futureStdout = TaskRunner.submit(new Runnable() {
				@Override
				public void run()
				{
					String line = null;
					try
					{
						while ((line = currentStdout.readLine()) != null)
						{
							if (debug)
							{
								SenterLog.logVerbose(TAG, "postShellComm :" + command + ":" + line);
							}

							Handler handler = handlerRef.get();
							if (handler != null)
							{
								Message msg = new Message();
								msg.what = 1;
								Bundle bundle = new Bundle();
								bundle.putString("Result", line);
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
							currentStdoutResultLines.add(line);
						}
					} catch (IOException e)
					{
						e.printStackTrace();
						if (debug)
						{
							SenterLog.logError(TAG, "postShellComm :" + command + ":" + e.toString());
						}
					}
				}
			});
			final Future<?> futureStderr = TaskRunner.submit(new Runnable() {
				@Override
				public void run()
				{
					String line = null;
					try
					{
						while ((line = currentErr.readLine()) != null)
						{
							if (debug)
							{
								SenterLog.logVerbose(TAG, "postShellComm :err:" + command + ":" + line);
							}
							Handler handler = handlerRef.get();
							if (handler != null)
							{
								Message msg = new Message();
								msg.what = 1;
								Bundle bundle = new Bundle();
								bundle.putString("Result", line);
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
							currentStderrResultLines.add(line);
						}
					} catch (IOException e)
					{
						e.printStackTrace();
						if (debug)
						{
							SenterLog.logError(TAG, "postShellComm :err:" + command + ":" + e.toString());
						}
					}
				}
			});

			// wait for both readers; an interrupt is remembered and restored afterwards
			boolean interrupted = false;
			// Same interrupt handling as above: restart at the stdout wait and restore the flag
			// once both readers finish.
			do
			{
				try
				{
					futureStdout.get();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					interrupted = true;
					continue;
				} catch (ExecutionException e)
				{
					e.printStackTrace();
				}
				try
				{
					futureStderr.get();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					interrupted = true;
					continue;
				} catch (ExecutionException e)
				{
					e.printStackTrace();
				}

				if (interrupted)
				{
					Thread.currentThread().interrupt();
				}
				break;
			} while (true);
			// Both readers are done: this closes the process's pipes and ends it if it still runs.
			p.destroy();

		} catch (IOException e)
		{
			e.printStackTrace();
			if (debug)
			{
				SenterLog.logError(TAG, "postShellComm :err:" + command + ":" + e.toString());
			}
		}

		resultLines.addAll(currentStdoutResultLines);
		resultLines.addAll(currentStderrResultLines);
		// 返回结果
		if (debug)
		{
			SenterLog.logVerbose(TAG,
					"postShellComm :" + command + " completed:expensed " + (SystemClock.elapsedRealtime() - startMillis) + "ms");
		}

		return resultLines;
	}

}
