package com.cyvodex.shm;

/** How a SharedMemorySocket reaches the server's shared memory. */
public enum SharedMemoryType {
  /** Through the native library libxdevshm (SharedMemoryDeviceJNI). */
  JNI
}
