package com.ralvivan.support.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * One shared pool for short background tasks. It makes threads as tasks need them, so tasks
 * submitted together run at the same time; its threads are daemons.
 */
public final class TaskRunner
{
	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "TaskRunner");
			thread.setDaemon(true);
			return thread;
		}
	});

	private TaskRunner()
	{
	}

	public static Future<?> submit(Runnable task)
	{
		return POOL.submit(task);
	}
}
