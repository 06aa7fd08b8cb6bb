package com.ralvivan;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock known by its name. create gives a reentrant lock held by threads; createNamed gives a
 * statement flag held by the FlagLock that took it, until that FlagLock releases it.
 */
public abstract class FlagLock
{
	/** Which FlagLock holds each named flag. */
	private static final Map<String, FlagLock> flagHolders = new HashMap<String, FlagLock>();

	protected final String name;

	private FlagLock(String name)
	{
		this.name = name;
	}

	/**
	 * lock blocks until the calling thread holds the lock, and the same thread may take it again.
	 * Each release gives back one hold.
	 */
	public static FlagLock create(final String name)
	{
		return new FlagLock(name)
		{
			private final ReentrantLock lock = new ReentrantLock();

			@Override
			public void lock()
			{
				lock.lock();
			}

			@Override
			public void release()
			{
				lock.unlock();
			}

			@Override
			public boolean isLocked()
			{
				return lock.isHeldByCurrentThread();
			}
		};
	}

	/**
	 * lock waits until no other FlagLock of this name holds the flag, then takes it for this
	 * FlagLock; any thread may release it.
	 */
	public static FlagLock createNamed(final String name)
	{
		return new FlagLock(name)
		{
			@Override
			public void lock()
			{
				synchronized (flagHolders)
				{
					boolean interrupted = false;
					while (flagHolders.containsKey(name) && flagHolders.get(name) != this)
					{
						try
						{
							flagHolders.wait();
						}
						catch (InterruptedException e)
						{
							interrupted = true;
						}
					}
					flagHolders.put(name, this);
					if (interrupted)
					{
						Thread.currentThread().interrupt();
					}
				}
			}

			@Override
			public void release()
			{
				synchronized (flagHolders)
				{
					if (flagHolders.get(name) == this)
					{
						flagHolders.remove(name);
						flagHolders.notifyAll();
					}
				}
			}

			@Override
			public boolean isLocked()
			{
				synchronized (flagHolders)
				{
					return flagHolders.get(name) == this;
				}
			}
		};
	}

	public abstract void lock();

	public abstract void release();

	/** Whether this FlagLock holds it (for create: whether the calling thread does). */
	public abstract boolean isLocked();

	/** Whether any FlagLock of this name holds the flag. */
	public boolean isEnabled()
	{
		synchronized (flagHolders)
		{
			return flagHolders.containsKey(name);
		}
	}

	/** Nothing records a power state apart from the flag, so this is the flag's held state. */
	public boolean isPowered()
	{
		return isEnabled();
	}
}
