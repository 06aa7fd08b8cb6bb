/*
 * Stand-in for the host's Android local sockets: Robolectric leaves the system calls behind
 * android.net.LocalSocketImpl empty. This shadow keeps them within this JVM: a server binds a name
 * here, a connect to a name nobody binds fails with an IOException, bytes flow both ways through
 * in-memory pipes, and a close ends the peer's stream. The framework's LocalSocket and
 * LocalServerSocket run on top of it unchanged; ShadowLinuxPoll answers Os.poll for its
 * descriptors.
 */
package host;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

    /** The server bound to each name. */
    private static final Map<String, ShadowLocalSocketImpl> servers = new HashMap<>();
    /** The pipe that each connected socket's descriptor reads from. */
    private static final Map<FileDescriptor, Pipe> readSides = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * This descriptor is never opened at the OS level. Android's LocalSocketImpl holds a real
     * socket descriptor here.
     */
    private final FileDescriptor fd = new FileDescriptor();
    private final ArrayDeque<ShadowLocalSocketImpl> connecting = new ArrayDeque<>();
    private String boundName;
    private boolean closed;
    private Pipe in;
    private Pipe out;

    /** Whether a read on the descriptor would not block: bytes wait or the peer has closed. */
    static boolean isReadable(FileDescriptor fd) {
        Pipe pipe = readSides.get(fd);
        return pipe != null && pipe.isReadable();
    }

    /**
     * The socket type is ignored here, so every socket acts as a byte stream. Android instead
     * creates a kernel socket of the given stream, datagram or sequenced-packet type.
     */
    @Implementation
    protected void create(int sockType) {
    }

    /**
     * Servers are keyed by name alone, ignoring the address namespace. The same name in two
     * namespaces therefore collides here, where Android keeps them apart.
     */
    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        synchronized (servers) {
            if (servers.containsKey(endpoint.getName())) {
                throw new IOException("Address already in use: " + endpoint.getName());
            }
            servers.put(endpoint.getName(), this);
            boundName = endpoint.getName();
        }
    }

    /**
     * The backlog is ignored, so pending connects queue without limit. Android passes the backlog
     * to the kernel's listen.
     */
    @Implementation
    protected void listen(int backlog) {
    }

    /**
     * The lookup likewise matches on name only and ignores the namespace that Android uses to
     * resolve the address.
     */
    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        ShadowLocalSocketImpl server;
        synchronized (servers) {
            server = servers.get(address.getName());
        }
        if (server == null) {
            throw new IOException("Connection refused: " + address.getName());
        }
        connectTo(new Pipe(), new Pipe());
        synchronized (server) {
            server.connecting.add(this);
            server.notifyAll();
        }
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
        ShadowLocalSocketImpl client;
        synchronized (this) {
            while (connecting.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("accept interrupted");
                }
            }
            if (closed) {
                throw new IOException("Socket closed");
            }
            client = connecting.remove();
        }
        ShadowLocalSocketImpl accepted = Shadow.extract(socket);
        accepted.connectTo(client.out, client.in);
    }

    private void connectTo(Pipe in, Pipe out) {
        this.in = in;
        this.out = out;
        readSides.put(fd, in);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (in == null) {
            throw new IOException("Not connected");
        }
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }

            @Override
            public int available() {
                return in.available();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (out == null) {
            throw new IOException("Not connected");
        }
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }
        };
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected void close() {
        synchronized (servers) {
            if (boundName != null && servers.get(boundName) == this) {
                servers.remove(boundName);
            }
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        if (in != null) {
            in.close();
            out.close();
        }
    }

    /** One direction of a connection. */
    private static final class Pipe {
        private byte[] bytes = new byte[0];
        private boolean closed;

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Broken pipe");
            }
            byte[] more = Arrays.copyOf(bytes, bytes.length + len);
            System.arraycopy(b, off, more, bytes.length, len);
            bytes = more;
            notifyAll();
        }

        /** Blocks until bytes wait or the pipe is closed; -1 once it is closed and empty. */
        synchronized int read(byte[] b, int off, int len) throws IOException {
            while (bytes.length == 0 && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("read interrupted");
                }
            }
            if (bytes.length == 0) {
                return -1;
            }
            int n = Math.min(len, bytes.length);
            System.arraycopy(bytes, 0, b, off, n);
            bytes = Arrays.copyOfRange(bytes, n, bytes.length);
            return n;
        }

        synchronized int available() {
            return bytes.length;
        }

        synchronized boolean isReadable() {
            return bytes.length > 0 || closed;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
