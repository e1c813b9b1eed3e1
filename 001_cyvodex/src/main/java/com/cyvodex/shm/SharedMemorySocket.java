package com.cyvodex.shm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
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

  private static final String HOST_PREFIX = "SHM|||||";

  private static final String SHM_FILE_PREFIX = "xdevshm.";

  private static final int NO_OPTIONS = 0;              // option flags of the native client

  private static final long POLL_NANOS = 100_000;       // 0.1 ms between looks for data

  private final String namespace;
  private final String installDir;
  private final SharedMemoryType type;
  private final int hostTimeout;                        // seconds, at least 1

  private volatile SharedMemoryImpl device;             // set while connected
  private InputStream is;
  private OutputStream os;
  private volatile int soTimeout;                       // milliseconds, 0 = none

  public SharedMemorySocket(String host, String namespace, String installDir,
                            SharedMemoryType type) {
    this.namespace = namespace;
    this.installDir = installDir;
    this.type = type;
    this.hostTimeout = timeoutOf(host);
  }

  /**
   * Returns a shared memory host string in its only form, "SHM|||||&lt;timeout&gt;", with the
   * timeout it carries, or 1 when that is missing, not a number or 0. Any other host, null
   * included, comes back unchanged. Runs on every ConnectionParameters.clone(), so it stays cheap
   * and never throws.
   */
  public static String ValidateHostString(String host) {
    if (host == null || !host.startsWith("SHM|")) {
      return host;
    }
    return HOST_PREFIX + timeoutOf(host);
  }

  // The timeout after the last '|': 1 to 9 digits, at least 1; anything else gives 1.
  private static int timeoutOf(String host) {
    if (host == null) {
      return 1;
    }
    int start = host.lastIndexOf('|') + 1;
    int end = host.length();
    if (end == start || end - start > 9) {
      return 1;
    }
    int timeout = 0;
    for (int i = start; i < end; i++) {
      char c = host.charAt(i);
      if (c < '0' || c > '9') {
        return 1;
      }
      timeout = timeout * 10 + (c - '0');
    }
    return Math.max(timeout, 1);
  }

  /**
   * Attaches to the shared memory of the server job jobNumber (its process id), waiting at most
   * timeoutSecs seconds, or the host string's timeout when timeoutSecs is 0. Every failure is
   * thrown - an UnsatisfiedLinkError when the native library cannot be loaded - and leaves the
   * socket unconnected.
   */
  public synchronized void connect(String jobNumber, int timeoutSecs) throws IOException {
    if (isClosed()) {
      throw new SocketException("Socket is closed");
    }
    if (device != null) {
      throw new SocketException("Already connected");
    }
    if (type != SharedMemoryType.JNI) {
      throw new IOException("Unsupported shared memory type: " + type);
    }
    int pid;
    try {
      pid = Integer.parseInt(jobNumber == null ? "" : jobNumber.trim());
    } catch (NumberFormatException e) {
      throw new IOException("No process id in server job number '" + jobNumber + "'");
    }
    String dir = (installDir == null || installDir.isEmpty()) ? null : installDir;
    SharedMemoryImpl impl;
    try {
      impl = new SharedMemoryDeviceJNI(pid, SHM_FILE_PREFIX + pid, NO_OPTIONS, dir);
      impl.connect(timeoutSecs > 0 ? timeoutSecs : hostTimeout);
    } catch (IOException e) {
      throw new IOException("Shared memory connection to job " + pid + " in namespace "
                            + namespace + " failed: " + e.getMessage(), e);
    }
    is = new TimedInputStream(impl.getInputStream());
    os = impl.getOutputStream();
    device = impl;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    checkConnected();
    return is;
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    checkConnected();
    return os;
  }

  private void checkConnected() throws SocketException {
    if (isClosed()) {
      throw new SocketException("Socket is closed");
    }
    if (device == null) {
      throw new SocketException("Socket is not connected");
    }
  }

  /** True from a successful connect until close. */
  @Override
  public boolean isConnected() {
    return device != null;
  }

  @Override
  public synchronized void close() throws IOException {
    SharedMemoryImpl impl = device;
    device = null;
    try {
      if (impl != null) {
        impl.close();
      }
    } finally {
      super.close();
    }
  }

  /** Read timeout in milliseconds, 0 for none, as for a TCP socket. */
  @Override
  public void setSoTimeout(int timeout) throws SocketException {
    if (isClosed()) {
      throw new SocketException("Socket is closed");
    }
    if (timeout < 0) {
      throw new IllegalArgumentException("timeout can't be negative");
    }
    soTimeout = timeout;
  }

  @Override
  public int getSoTimeout() throws SocketException {
    if (isClosed()) {
      throw new SocketException("Socket is closed");
    }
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
      awaitData();
      return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (len > 0) {
        awaitData();
      }
      return in.read(b, off, len);
    }

    private void awaitData() throws IOException {
      int timeout = soTimeout;
      if (timeout == 0 || in.available() > 0) {
        return;
      }
      long deadline = System.nanoTime() + timeout * 1_000_000L;
      do {
        if (System.nanoTime() - deadline >= 0) {
          throw new SocketTimeoutException("Read timed out");
        }
        LockSupport.parkNanos(POLL_NANOS);
      } while (in.available() == 0);
    }
  }
}
