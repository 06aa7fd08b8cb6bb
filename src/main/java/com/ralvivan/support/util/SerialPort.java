package com.ralvivan.support.util;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * Serial ports and the descriptors they are read through.
 */
public final class SerialPort
{
	private SerialPort()
	{
	}

	/**
	 * Waits up to timeoutMillis for any of the descriptors to become readable or hung up, and
	 * returns those that are; none when the time runs out or the wait fails.
	 */
	public static FileDescriptor[] poll(int timeoutMillis, FileDescriptor... fileDescriptors)
	{
		StructPollfd[] fds = new StructPollfd[fileDescriptors.length];
		for (int i = 0; i < fds.length; i++)
		{
			fds[i] = new StructPollfd();
			fds[i].fd = fileDescriptors[i];
			fds[i].events = (short) OsConstants.POLLIN;
		}
		List<FileDescriptor> ready = new ArrayList<FileDescriptor>();
		try
		{
			if (Os.poll(fds, timeoutMillis) > 0)
			{
				for (StructPollfd fd : fds)
				{
					if ((fd.revents & (OsConstants.POLLIN | OsConstants.POLLHUP)) != 0)
					{
						ready.add(fd.fd);
					}
				}
			}
		}
		catch (ErrnoException e)
		{
			SenterLog.logError("SerialPort", "poll: " + e);
		}
		return ready.toArray(new FileDescriptor[0]);
	}

	/**
	 * Where a peripheral's serial line is and how it is set up.
	 */
	public static final class Attribution
	{
		private final String path;
		private final int baudRate;
		private final int flags;
		private final SerialOptions.Format.CharSize charSize;
		private final SerialOptions.Format.Parity parity;
		private final SerialOptions.Format.StopBits stopBits;

		private Attribution(String path, int baudRate, int flags, SerialOptions.Format.CharSize charSize,
				SerialOptions.Format.Parity parity, SerialOptions.Format.StopBits stopBits)
		{
			this.path = path;
			this.baudRate = baudRate;
			this.flags = flags;
			this.charSize = charSize;
			this.parity = parity;
			this.stopBits = stopBits;
		}

		public static Attribution newInstanceOf(String path, int baudRate, int flags, SerialOptions.Format.CharSize charSize,
				SerialOptions.Format.Parity parity, SerialOptions.Format.StopBits stopBits)
		{
			return new Attribution(path, baudRate, flags, charSize, parity, stopBits);
		}

		public String getPath()
		{
			return path;
		}

		public int getBaudRate()
		{
			return baudRate;
		}

		public int getFlags()
		{
			return flags;
		}

		public SerialOptions.Format.CharSize getCharSize()
		{
			return charSize;
		}

		public SerialOptions.Format.Parity getParity()
		{
			return parity;
		}

		public SerialOptions.Format.StopBits getStopBits()
		{
			return stopBits;
		}
	}
}
