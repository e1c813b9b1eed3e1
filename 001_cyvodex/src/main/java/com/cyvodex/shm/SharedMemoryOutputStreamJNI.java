package com.cyvodex.shm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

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
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    Objects.checkFromIndexSize(off, len, b.length);
    if (len > 0) {
      long ref = ref();
      device.write(ref, b, off, len);
      device.flush(ref);
    }
  }

  // A closed device has no reference; the native calls must not see 0.
  private long ref() throws IOException {
    long ref = device.shmRef;
    if (ref == 0) {
      throw new IOException("Shared memory connection is closed");
    }
    return ref;
  }
}
