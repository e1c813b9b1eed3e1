package com.cyvodex.shm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A client's shared memory connection to one server process: connect, then read and write
 * through the two streams, then close.
 */
public abstract class SharedMemoryImpl {

  /** Attaches to the server's shared memory, waiting at most timeout seconds. */
  public abstract void connect(int timeout) throws IOException;

  /** The bytes the server writes; valid after connect. */
  public abstract InputStream getInputStream() throws IOException;

  /** The bytes sent to the server, each write delivered at once; valid after connect. */
  public abstract OutputStream getOutputStream() throws IOException;

  /** Detaches from the shared memory. */
  public abstract void close() throws IOException;
}
