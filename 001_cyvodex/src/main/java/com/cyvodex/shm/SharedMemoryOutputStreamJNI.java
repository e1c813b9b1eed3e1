package com.cyvodex.shm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into the server's shared memory through the device's native calls. Each write is
 * flushed to the server at once, as on a socket: Device writes its ping, reset and disconnect
 * messages without calling flush.
 */
final class SharedMemoryOutputStreamJNI extends OutputStream {

  private final SharedMemoryDeviceJNI device;

  SharedMemoryOutputStreamJNI(SharedMemoryDeviceJNI device) {
    this.device = device;
  }

  @Override
  public void write(int b) throws IOException {
    // A single byte is written and flushed on its own.
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // Write and flush on every call; flush() of this stream is OutputStream's own, which does
    // nothing.
    device.write(device.shmRef, b, off, len);
    device.flush(device.shmRef);
  }
}
