/*
 * Stand-in for the host's poll(2): Robolectric leaves libcore.io.Linux.poll empty. This shadow
 * answers Os.poll for the local socket descriptors of ShadowLocalSocketImpl, readable when bytes
 * wait or the peer has closed; other descriptors are never ready.
 */
package host;

import android.system.OsConstants;
import android.system.StructPollfd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxPoll extends ShadowLinux {

    private static final int WAIT_STEP_MILLIS = 5;

    /** Waits until a descriptor is ready or timeoutMs has passed (no limit when negative). */
    @Implementation
    protected int poll(StructPollfd[] fds, int timeoutMs) {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            int ready = 0;
            for (StructPollfd fd : fds) {
                fd.revents = ShadowLocalSocketImpl.isReadable(fd.fd) ? (short) OsConstants.POLLIN : 0;
                ready += fd.revents != 0 ? 1 : 0;
            }
            if (ready > 0 || (timeoutMs >= 0 && System.currentTimeMillis() >= deadline)) {
                return ready;
            }
            try {
                Thread.sleep(WAIT_STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
    }
}
