package com.cyvodex.shm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.LockSupport;

/**
 * A connection to a server process on this machine over shared memory, presented as a Socket so
 * that Device can put it in place of the TCP socket after the login. The host string of such a
 * connection is "SHM|||||&lt;timeout&gt;", the timeout in seconds.
 *
 * <p>The server job's process id (its job number) names the shared memory, "xdevshm.&lt;pid&gt;";
 * the native library comes from the server's install directory, or from java.library.path when
 * that directory is not known.
 */
public class SharedMemorySocket extends Socket {

  private final String installDir;

  private SharedMemoryImpl device;                      // set while connected
  private InputStream is;
  private OutputStream os;
  private volatile int soTimeout;                       // milliseconds, 0 = none

  /**
   * Only installDir is stored; connect needs it to find the native library.
   */
  public SharedMemorySocket(String host, String namespace, String installDir,
                            SharedMemoryType type) {
    this.installDir = installDir;
  }

  /** Returns the shared memory host string, "SHM|||||&lt;timeout&gt;", as it is. */
  public static String ValidateHostString(String host) {
    return host;
  }

  /**
   * Attaches to the shared memory of the server job jobNumber (its process id), waiting at most
   * timeoutSecs seconds. Every failure is thrown - an UnsatisfiedLinkError when the native library
   * cannot be loaded - and leaves the socket unconnected.
   */
  public void connect(String jobNumber, int timeoutSecs) throws IOException {
    // jobNumber must be a decimal pid; NumberFormatException is thrown before anything is
    // attached.
    int pid = Integer.parseInt(jobNumber);
    SharedMemoryImpl impl = new SharedMemoryDeviceJNI(pid, "xdevshm." + pid, 0,
                                                      installDir.isEmpty() ? null : installDir);
    // The fields are set only after this succeeds, so a failure leaves isConnected false.
    impl.connect(timeoutSecs);
    is = new TimedInputStream(impl.getInputStream());
    os = impl.getOutputStream();
    // Set last: isConnected turns true only once both streams exist.
    device = impl;
  }

  @Override
  public InputStream getInputStream() {
    // null until connect succeeds.
    return is;
  }

  @Override
  public OutputStream getOutputStream() {
    return os;
  }

  /** True from a successful connect until close. */
  @Override
  public boolean isConnected() {
    return device != null;
  }

  @Override
  public void close() throws IOException {
    // Repeatable: device is cleared after the first close.
    if (device != null) {
      device.close();
    }
    device = null;
    super.close();
  }

  /** Read timeout in milliseconds, 0 for none, as for a TCP socket. */
  @Override
  public void setSoTimeout(int timeout) {
    // volatile, so a value set on one thread applies to the next read on another.
    soTimeout = timeout;
  }

  @Override
  public int getSoTimeout() {
    return soTimeout;
  }

  /**
   * The device's input stream under the socket's read timeout: shared memory has no timeout of
   * its own, so with one set a read first polls for data and fails with SocketTimeoutException
   * when none comes in time.
   */
  private final class TimedInputStream extends FilterInputStream {

    TimedInputStream(InputStream in) {
      super(in);
    }

    @Override
    public int read() throws IOException {
      byte[] one = new byte[1];
      int n;
      do {
        n = read(one, 0, 1);
      } while (n == 0);
      return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      // Read once, so the whole wait uses one timeout: 1500 ms sets the deadline 1_500_000_000 ns
      // ahead.
      int timeout = soTimeout;
      long deadline = System.nanoTime() + timeout * 1_000_000L;
      while (timeout > 0 && in.available() == 0) {
        // Compared by difference, so a wrap-around of nanoTime does not matter.
        if (System.nanoTime() - deadline >= 0) {
          throw new SocketTimeoutException("Read timed out");
        }
        // Polls every 0.1 ms; with timeout 0 the loop is skipped and the read waits in the device.
        LockSupport.parkNanos(100_000);
      }
      return in.read(b, off, len);
    }
  }
}
