package com.ralvivan;

import android.net.LocalSocket;

import com.ralvivan.support.util.SenterLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Newline-ended messages over local sockets.
 */
public final class Messaging
{
	private static final byte MESSAGE_END = '\n';

	private Messaging()
	{
	}

	/**
	 * Serves a local socket name. Each client gets its own id, and each newline-ended message it
	 * sends reaches onMessage without its newline, however the bytes were split across reads.
	 */
	public static abstract class MessageServer
	{
		private static final String TAG = "MessageServer";
		private static final int POLL_INTERVAL_MILLIS = 50;

		private final LocalSocketChannels.LocalSocketServer<Integer> server;
		private final AtomicInteger nextClientId = new AtomicInteger();
		/** The bytes of each client's message that has not ended yet. */
		private final Map<Integer, ByteArrayOutputStream> pending = new HashMap<Integer, ByteArrayOutputStream>();

		public MessageServer(String name)
		{
			server = new LocalSocketChannels.LocalSocketServer<Integer>(name, POLL_INTERVAL_MILLIS);
			server.setListener(new LocalSocketChannels.LocalSocketServer.ServerListener<Integer>()
			{
				@Override
				public Integer identify(LocalSocket socket)
				{
					return nextClientId.incrementAndGet();
				}

				@Override
				public void onClientDisconnected(Integer client)
				{
					synchronized (pending)
					{
						pending.remove(client);
					}
				}

				@Override
				public void onError(Exception err)
				{
					SenterLog.logError(TAG, "" + err);
				}

				@Override
				public void onData(Integer client, byte[] data)
				{
					receive(client, data);
				}
			});
		}

		public void start() throws IOException
		{
			server.start();
		}

		public void stop()
		{
			server.stop();
		}

		private void receive(Integer clientId, byte[] data)
		{
			ByteArrayOutputStream message;
			synchronized (pending)
			{
				message = pending.get(clientId);
				if (message == null)
				{
					message = new ByteArrayOutputStream();
					pending.put(clientId, message);
				}
			}
			for (byte b : data)
			{
				if (b == MESSAGE_END)
				{
					onMessage(clientId, message.toByteArray());
					message.reset();
				}
				else
				{
					message.write(b);
				}
			}
		}

		protected abstract void onMessage(Integer clientId, byte[] message);
	}
}
