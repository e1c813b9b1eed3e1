package com.cyvodex.shm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/** Reads what the server writes into shared memory, through the device's native calls. */
final class SharedMemoryInputStreamJNI extends InputStream {

  private final SharedMemoryDeviceJNI device;

  SharedMemoryInputStreamJNI(SharedMemoryDeviceJNI device) {
    this.device = device;
  }

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    Objects.checkFromIndexSize(off, len, b.length);
    if (len == 0) {
      return 0;
    }
    // The native read waits for data; 0 or less means the server side has gone.
    int n = device.read(ref(), b, off, len);
    return n > 0 ? n : -1;
  }

  @Override
  public int available() throws IOException {
    return Math.max(device.available(ref()), 0);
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
