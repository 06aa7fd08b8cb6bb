/*
 * Runs a Unix-domain socket server and a client, each reading on its own background thread and
 * handing received bytes to a listener. The server's accept thread asks the listener for a tag for
 * each accepted socket and records the socket in a registry shared with the read thread. The read
 * thread polls every registered descriptor, reads what is available, and reports data or
 * disconnection by tag. The server refuses to start without a listener. The client connects once
 * and reads its single socket with an available-then-sleep loop. Stop and disconnect interrupt the
 * threads and close the sockets.
 */
package com.ralvivan;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.ralvivan.support.util.HexLog;
import com.ralvivan.support.util.SenterLog;
import com.ralvivan.support.util.SerialPort;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class LocalSocketChannels
{
	/**
	 * Delegates to SerialPort.poll; the server's read loop treats the returned array as the
	 * descriptors to read, and a null or empty result as nothing ready.
	 */
	protected static final FileDescriptor[] pollDescriptors(int timeoutMillis, FileDescriptor... fileDescriptors)
	{
		return SerialPort.poll(timeoutMillis, fileDescriptors);
	}

	/**
	 * Generic over the tag the listener assigns to each client; tags are hash-map keys in the
	 * registry, so they need consistent equals and hashCode.
	 */
	public static final class LocalSocketServer<TClientsTag>
	{
		private static final String TAG = "LcServerBase";
		protected final String address;
		private final int pollIntervalMillis;
		/**
		 * Non-null from start() onward and doubles as the guard against a second start; stop()
		 * closes it but never clears it, so start() also throws IllegalStateException on a stopped
		 * instance.
		 */
		LocalServerSocket serverSocket;

		public LocalSocketServer(String address, int pollIntervalMillis)
		{
			this.address = address;
			this.pollIntervalMillis = pollIntervalMillis;
		}

		/**
		 * The socket is bound before the accept thread starts because that thread copies
		 * serverSocket once at the top of run.
		 */
		public final synchronized void start() throws IOException
		{
			if (serverSocket != null)
			{
				throw new IllegalStateException();
			}
			if (listener == null)
			{
				throw new IllegalStateException();
			}

			serverSocket = new LocalServerSocket(this.address);
			acceptThread.start();
			readThread.start();
		}

		/**
		 * If exactly one worker thread is alive, stop() takes the other down; the result is true
		 * only while both threads are alive and not interrupted.
		 */
		public final synchronized boolean isRunning()
		{
			if (serverSocket == null)
			{
				return false;
			}
			if (isAcceptingRunning() != isReadingRunning())
			{
				stop();
			}
			return isAcceptingRunning() && isReadingRunning();
		}

		/**
		 * The accept thread's interrupt flag is set before the server socket is closed, so if the
		 * blocked accept() fails on close, that thread sees the flag and does not report the
		 * failure through onError.
		 */
		public final synchronized void stop()
		{
			acceptThread.interrupt();
			if (serverSocket != null)
			{
				try
				{
					serverSocket.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			readThread.interrupt();
		}

		/**
		 * Writes on the caller's thread while holding the server's lock; a tag not in the
		 * registry, never added or already removed on disconnect, gives IllegalStateException.
		 */
		public final synchronized void send(TClientsTag client, byte[] data) throws IOException
		{
			OutputStream stream = registry.getOutputStream(client);
			if (stream == null)
			{
				throw new IllegalStateException();
			}
			stream.write(data);
			stream.flush();
		}

		/**
		 * Shared by the accept thread (getClients, add) and the read thread (getDescriptors,
		 * lookups, remove, clear); every registry method synchronizes on the registry itself.
		 */
		protected final ClientRegistry<TClientsTag> registry = new ClientRegistry<TClientsTag>();

		private final Thread acceptThread = new Thread()
		{
			@Override
			public void run()
			{
				SenterLog.logError(TAG, "acceptingThread in");
				LocalServerSocket serverSocket = LocalSocketServer.this.serverSocket;
				try
				{
					while (true)
					{
						LocalSocket socket = serverSocket.accept();

						// 确认客户端标志
						TClientsTag identify = identifyClient(socket);
						// A null or duplicate tag ends the whole accept loop, not just this
						// client. The socket just accepted is closed and never registered.
						if (identify == null)
						{
							socket.close();
							onError(new NullPointerException("客户端标志为空"));
							break;
						}
						// The check and the add are separate locked calls, but only this thread
						// adds entries, so no other add can come between them.
						if (registry.getClients().contains(identify))
						{
							socket.close();
							onError(new NullPointerException("客户端标志已存在"));
							break;
						}

						// 登记
						SenterLog.logError(TAG, "new client connected:" + identify);
						// add can throw IOException from the socket's stream getters, which ends
						// the loop through the catch below.
						registry.add(socket, identify);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// A failure caused by stop() arrives with the flag set and is not reported;
					// any other I/O failure goes to the listener.
					if (!isInterrupted())
					{
						onError(e);
					}
				}
				try
				{
					// Reached after a break or an exception, so a rejected client or failed accept
					// also closes the listening socket and no more clients are accepted; the read
					// thread keeps running until isRunning() or stop() ends it.
					serverSocket.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		};
		private final Thread readThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					SenterLog.logError(TAG, "readingThread in");
					// Each pass snapshots the descriptors, polls them with a 1000 ms timeout, then
					// reads from each one returned; with no clients or nothing ready it sleeps
					// pollIntervalMillis first.
					while (!isInterrupted())
					{
						// 没有客户端时不轮询
						FileDescriptor[] descriptors = registry.getDescriptors();
						if (descriptors == null || descriptors.length == 0)
						{
							Thread.sleep(pollIntervalMillis);
							continue;
						}

						// 轮询fd
						descriptors = pollDescriptors(1000, descriptors);
						if (descriptors == null || descriptors.length == 0)
						{
							Thread.sleep(pollIntervalMillis);
							continue;
						}

						for (int i = 0; i < descriptors.length; i++)
						{
							try
							{
								InputStream stream = registry.getStreamByDescriptor(descriptors[i]);
								// Null when the client was removed between the snapshot and this
								// lookup.
								if (stream == null)
								{
									continue;
								}

								// 检测客户端连接是否存在
								if (stream.available() <= 0)
								{
									onClientDisconnected(registry.getInfoByStream(stream));
									registry.remove(stream);
									continue;
								}

								// 读一下
								byte[] bytes = new byte[stream.available()];
								stream.read(bytes);
								HexLog.Dumper.INSTANCE.dump(TAG, "读到一些数：", bytes);

								onData(registry.getInfoByStream(stream), bytes);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					// This is reached when the loop sees the interrupt flag; an interrupt during a
					// sleep reaches the same call below. It closes every client socket.
					registry.clear();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					registry.clear();
				}
			}
		};

		public synchronized boolean isAcceptingRunning()
		{
			// An interrupted thread counts as stopped even before it has exited.
			return acceptThread.isAlive() && !acceptThread.isInterrupted();
		}

		public synchronized boolean isReadingRunning()
		{
			return readThread.isAlive() && !readThread.isInterrupted();
		}

		ServerListener<TClientsTag> listener;

		public synchronized void setListener(ServerListener<TClientsTag> listener)
		{
			if (listener == null)
			{
				throw new NullPointerException();
			}
			this.listener = listener;
		}

		/**
		 * These four forwarders run on the accept or read thread without the server's lock, so a
		 * listener can call send() from them; each throws IllegalStateException when no listener
		 * is set.
		 */
		protected final TClientsTag identifyClient(LocalSocket socket)
		{
			if (this.listener == null)
			{
				throw new IllegalStateException();
			}
			return listener.identify(socket);
		}

		protected final void onClientDisconnected(TClientsTag client)
		{
			if (this.listener == null)
			{
				throw new IllegalStateException();
			}
			listener.onClientDisconnected(client);
		}

		protected final void onError(Exception err)
		{
			if (this.listener == null)
			{
				throw new IllegalStateException();
			}
			listener.onError(err);
		}

		protected final void onData(TClientsTag client, byte[] data)
		{
			if (this.listener == null)
			{
				throw new IllegalStateException();
			}
			listener.onData(client, data);
		}

		public interface ServerListener<TClientsTag>
		{
			TClientsTag identify(LocalSocket socket);

			void onClientDisconnected(TClientsTag client);

			void onError(Exception err);

			void onData(TClientsTag client, byte[] data);
		}

		/**
		 * Indexes each client in four hash maps by socket, tag, descriptor and input stream; add
		 * and remove change all four under one lock, keeping them in step.
		 */
		private static final class ClientRegistry<TClientsTag>
		{
			private static final class ClientEntry<TClientsTag>
			{
				private final LocalSocket socket;
				private final TClientsTag info;
				private final FileDescriptor descriptor;
				private final InputStream stream;
				private final OutputStream output;

				public ClientEntry(LocalSocket socket, TClientsTag id, FileDescriptor descriptor,
						InputStream stream, OutputStream output)
				{
					this.socket = socket;
					this.info = id;
					this.descriptor = descriptor;
					this.stream = stream;
					this.output = output;
				}
			}

			HashMap<LocalSocket, ClientEntry<TClientsTag>> bySocket = new HashMap<LocalSocket, ClientEntry<TClientsTag>>();
			HashMap<TClientsTag, ClientEntry<TClientsTag>> byInfo = new HashMap<TClientsTag, ClientEntry<TClientsTag>>();
			HashMap<FileDescriptor, ClientEntry<TClientsTag>> byDescriptor = new HashMap<FileDescriptor, ClientEntry<TClientsTag>>();
			HashMap<InputStream, ClientEntry<TClientsTag>> byStream = new HashMap<InputStream, ClientEntry<TClientsTag>>();

			/**
			 * The stream getters run before any map changes, so if one throws nothing is
			 * registered.
			 */
			public synchronized void add(LocalSocket socket, TClientsTag id) throws IOException
			{
				ClientEntry<TClientsTag> entry = new ClientEntry<TClientsTag>(socket, id,
						socket.getFileDescriptor(), socket.getInputStream(), socket.getOutputStream());
				bySocket.put(socket, entry);
				byInfo.put(entry.info, entry);
				byDescriptor.put(entry.descriptor, entry);
				byStream.put(entry.stream, entry);
			}

			public synchronized TClientsTag getInfoByStream(InputStream stream)
			{
				if (byStream.containsKey(stream))
				{
					return byStream.get(stream).info;
				}
				else
				{
					return null;
				}
			}

			/**
			 * Copies the keys into a fresh array so the read thread can poll without holding the
			 * registry lock while clients are added or removed.
			 */
			public synchronized FileDescriptor[] getDescriptors()
			{
				Set<FileDescriptor> fds = byDescriptor.keySet();
				FileDescriptor[] fdarr = new FileDescriptor[fds.size()];
				int i = 0;
				for (FileDescriptor fd : fds)
				{
					fdarr[i] = fd;
					i++;
				}
				return fdarr;
			}

			public synchronized InputStream getStreamByDescriptor(FileDescriptor fileDescriptor)
			{
				if (byDescriptor.containsKey(fileDescriptor))
				{
					return byDescriptor.get(fileDescriptor).stream;
				}
				else
				{
					return null;
				}
			}

			public synchronized OutputStream getOutputStream(TClientsTag client)
			{
				if (byInfo.containsKey(client))
				{
					return byInfo.get(client).output;
				}
				else
				{
					return null;
				}
			}

			/**
			 * Keyed by input stream because that is what the read loop holds; an unknown stream is
			 * ignored, so a second remove does nothing.
			 */
			public synchronized void remove(InputStream stream)
			{
				ClientEntry<TClientsTag> entry = byStream.get(stream);
				if (entry == null)
				{
					return;
				}

				if (entry.socket != null)
				{
					try
					{
						entry.socket.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				bySocket.remove(entry.socket);
				byInfo.remove(entry.info);
				byDescriptor.remove(entry.descriptor);
				byStream.remove(entry.stream);
			}

			/**
			 * Returns a copy of byInfo's keys, taken under the lock.
			 */
			public synchronized Set<TClientsTag> getClients()
			{
				return new HashSet<TClientsTag>(byInfo.keySet());
			}

			/**
			 * Closes each client socket, then empties all four maps; called only from the read
			 * thread as it exits.
			 */
			public synchronized void clear()
			{
				LocalSocket[] sockets = bySocket.keySet().toArray(new LocalSocket[0]);
				for (int i = 0; i < sockets.length; i++)
				{
					try
					{
						sockets[i].close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				bySocket.clear();
				byInfo.clear();
				byDescriptor.clear();
				byStream.clear();
			}
		}
	}

	/**
	 * After a successful connect(), readingThread stays set, so each instance connects at most
	 * once and later connect() calls throw IllegalStateException.
	 */
	public static final class LocalSocketClient extends LocalChannelBase
	{
		private static final String TAG = "LcClientBase";
		private final String address;
		private final int pollIntervalMillis;
		private LocalSocket socket;

		public LocalSocketClient(String address, int pollIntervalMillis)
		{
			this.address = address;
			this.pollIntervalMillis = pollIntervalMillis;
		}

		public final void setListener(ClientListener listener)
		{
			this.listener = listener;
		}

		public final synchronized void connect() throws IOException
		{
			SenterLog.logError(TAG, "local client to" + this.address + " init invoking");
			if (readingThread != null)
			{
				throw new IllegalStateException();
			}
			// On a failed connect the new socket is closed and the field cleared, so send()
			// reports "not inited" and connect() may be retried.
			socket = new LocalSocket();

			// 连接
			try
			{
				socket.connect(new LocalSocketAddress(this.address));
			}
			catch (IOException e)
			{
				socket.close();
				socket = null;
				throw e;
			}
			SenterLog.logError(TAG, "local client to" + this.address + " connected");
			// The thread uses this final copy, so it closes the socket it read from even if the
			// field is later changed.
			final LocalSocket local = socket;
			readingThread = new Thread()
			{
				@Override
				public void run()
				{
					SenterLog.logVerbose(TAG, LocalSocketClient.this.address + "readingThread:" + " launched");
					try
					{
						InputStream inputStream = local.getInputStream();
						while (true)
						{
							// A negative count ends the loop: a socket that polls readable with
							// nothing to read has been closed by the server. Zero means no data
							// yet, so the thread sleeps and checks again. An interrupt during the
							// sleep ends the thread through InterruptedException.
							int len = inputStream.available();
							// available() is checked again after the poll because data may arrive
							// between the first check and the poll; only a ready descriptor that
							// still has nothing to read ends the loop.
							if (len == 0 && pollDescriptors(0, local.getFileDescriptor()).length > 0 && inputStream.available() == 0)
							{
								len = -1;
							}
							if (len < 0)
							{
								SenterLog.logError(TAG, LocalSocketClient.this.address + "readingThread:" + " over");
								break;
							}
							else if (len == 0)
							{
								Thread.sleep(pollIntervalMillis);
								continue;
							}

							// Checked only when data is waiting; an interrupt while idle is caught
							// through the sleep instead.
							if (isInterrupted())
							{
								break;
							}

							byte[] bytes = new byte[len];
							inputStream.read(bytes);
							HexLog.Dumper.INSTANCE.dump(TAG, "收到消息", bytes);
							{
								// Read once into a local so a concurrent setListener cannot swap
								// it between the null check and the call.
								ClientListener listener = LocalSocketClient.this.listener;
								if (listener != null)
								{
									listener.onData(bytes);
								}
							}
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						{
							// An error that follows the interrupt from disconnect() is not
							// reported.
							if (!isInterrupted())
							{
								ClientListener listener = LocalSocketClient.this.listener;
								if (listener != null)
								{
									listener.onError(e);
								}
							}
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					finally
					{
						// Closes the socket on every exit path of the thread.
						try
						{
							local.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			};
			// Daemon, so an open connection does not keep the process alive.
			readingThread.setDaemon(true);
			readingThread.start();
		}

		Thread readingThread;

		public final synchronized boolean isRunning()
		{
			Thread pReadingThread = readingThread;
			if(null == pReadingThread) return false;
			if(! pReadingThread.isAlive()) return false;
			if( pReadingThread.isInterrupted()) return false;
			return true;
		}

		/**
		 * Not synchronized, so waiting on the thread does not block send() or isRunning(); if the
		 * caller is interrupted while joining, the join is retried and the caller's interrupt flag
		 * is restored afterwards.
		 */
		public final void disconnect()
		{
			SenterLog.logVerbose(TAG, "uninit()");
			boolean exceptionCaught = false;
			try
			{
				// retry joining until it is not interrupted
				while (true)
				{
					try
					{
                        if(null != readingThread)
                        {
                            readingThread.interrupt();
                            readingThread.join();
                        }
					}
					catch (InterruptedException e)
					{
						exceptionCaught = true;
						e.printStackTrace();
						continue;
					}
					if (exceptionCaught)
					{
						Thread.currentThread().interrupt();
					}
					if (socket != null)
					{
						socket.close();
					}
					return;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Gets the output stream from the socket on each call; the lock keeps two concurrent sends
		 * on this instance from interleaving their bytes.
		 */
		public final synchronized void send(byte[] data) throws IOException
		{
			if (socket == null)
			{
				throw new IOException("not inited");
			}
			HexLog.Dumper.INSTANCE.dump(TAG, "send()", data);
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
		}

		/**
		 * Read by the read thread without locking; setListener may be called at any time,
		 * including after connect().
		 */
		private ClientListener listener;

		public interface ClientListener
		{
			void onData(byte[] recv);

			void onError(Exception e);
		}
	}
}
