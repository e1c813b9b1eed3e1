package com.cyvodex.shm;

import java.io.IOException;
import java.io.InputStream;

/** Reads what the server writes into shared memory, through the device's native calls. */
final class SharedMemoryInputStreamJNI extends InputStream {

  private final SharedMemoryDeviceJNI device;

  SharedMemoryInputStreamJNI(SharedMemoryDeviceJNI device) {
    this.device = device;
  }

  @Override
  public int read() throws IOException {
    // Goes through the array read, so a 0 from the device ends the stream here too.
    byte[] b = new byte[1];
    // & 0xff gives 0 to 255; end of stream gives -1.
    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // The native read waits for data; 0 or less means the server side has gone.
    int n = device.read(device.shmRef, b, off, len);
    return n > 0 ? n : -1;
  }

  @Override
  public int available() throws IOException {
    // Passed straight to the native call for the current shmRef.
    return device.available(device.shmRef);
  }
}
