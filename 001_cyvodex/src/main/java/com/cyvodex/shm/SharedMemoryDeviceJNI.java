/*
 * Wraps a native shared-memory channel. The constructor loads the native library once per class,
 * creates a client handle through InitClientSharedMemory and keeps it in shmRef, which the native
 * calls take as their first argument. getInputStream and getOutputStream return null until connect
 * succeeds, because connect creates the stream wrappers around this device. close releases the
 * handle and sets shmRef to 0.
 */
package com.cyvodex.shm;

import com.cyvodex.util.MachineInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Paths;

public class SharedMemoryDeviceJNI extends SharedMemoryImpl
    implements AutoCloseable {

  /**
   * Set after a successful load, so later instances skip loadDLL.
   */
  private static boolean loadedDLL = false;

  /**
   * Implemented in the library loaded by loadDLL, which must succeed before any native method is
   * called.
   */
  native long InitClientSharedMemory(int pid);

  native long InitClientSharedMemory(int pid, String shmFileName, int optionFlags);

  native long InitSharedMemory(int od,
                               String shmFileName,
                               int timeout,
                               boolean lifeCycle,
                               int args);

  native boolean connect(long oRef, int timeout);

  native void write(long oRef, byte[] b, int offset, int length);

  native int read(long oRef, byte[] buff, int offset, int length);

  native int length(long oRef, int mode);

  native void close(long oRef);

  native void flush(long oRef);

  native void reset(long oRef);

  native int available(long oRef);

  native int mark(long oRef, int off);

  native void signalEvent(long oRef, int mode);

  native void waitOnEvent(long oRef, int mode);

  native int getLastError(long oRef);

  native ByteBuffer getReadByteBuffer(long oRef);

  native ByteBuffer getWriteByteBuffer(long oRef);

  long shmRef;

  private InputStream is;
  private OutputStream os;

  /**
   * Picks the library name by OS and JVM data model: XDEVshm32 or XDEVshm with .dll on Windows,
   * and libxdevshm with .so elsewhere.
   */
  private static void loadDLL(String rootDir) {
    String shmFile = "";
    String ext = "";
    String library = "";
    String partPath = "";

    try {
      // Get library name
      boolean isWin = MachineInfo.getOSName().contains("WINDOWS");
      if (isWin) {

        // differentiate by arch
        if (System.getProperty("sun.arch.data.model").matches("32")) {
          library = "XDEVshm32";
        } else {
          library = "XDEVshm";
        }
        ext = ".dll";
      } else {
        ext = ".so";
        library = "libxdevshm";
      }

      // Without an install directory, load from the library path
      if (rootDir == null) {
        // loadLibrary adds the platform prefix and suffix itself, so the leading lib is stripped:
        // libxdevshm becomes xdevshm, which maps back to libxdevshm.so.
        System.loadLibrary(library.replaceFirst("^lib", ""));
        SharedMemoryDeviceJNI.loadedDLL = true;
        return;
      }

      // With an install directory, the library is expected under rootDir/bin.
      shmFile = Paths.get(rootDir, "bin", library + ext).toString();
      System.load(shmFile);
      SharedMemoryDeviceJNI.loadedDLL = true;
    } catch (Exception ex) {
      if (rootDir == null) {
        System.out.println(
            "Exception loading JNI library and missing install directory parameter");
      }

      // If the first load throws an Exception, it is retried with the name appended directly to
      // rootDir, since partPath is empty; a second failure is reported and rethrown.
      shmFile = rootDir + partPath + library + ext;
      try {
        System.load(shmFile);
      } catch (Exception inner) {
        System.out.println("Exception loading dll: ");
        System.out.println("\tInitial exception ): " + ex.getMessage());
        System.out.println("\tInner exception ): " + inner.getMessage());
        throw inner;
      }

    }
  }

  public SharedMemoryDeviceJNI(int pid, String shmFileName, int optionFlags,
                               String installDir) throws IOException {
    if (!loadedDLL) {
      loadDLL(installDir);
    }

    this.shmRef = InitClientSharedMemory(pid, shmFileName, optionFlags);

    // A zero handle means creation failed; with no handle to pass, getLastError is given 0.
    if (this.shmRef == 0) {
      String error = "Could not create shared memory, GetLastError returned: "
                     + this.getLastError(0);
      throw new IOException(error);
    }
  }

  @Override
  public void connect(final int timeout) throws IOException {
    boolean success = this.connect(this.shmRef, timeout);

    if (!success) {
      String error = "Could not create shared memory, GetLastError returned: "
                     + this.getLastError(this.shmRef);
      // close also resets shmRef to 0 before the failure is thrown.
      close();
      throw new IOException(error);
    }
    this.is = new SharedMemoryInputStreamJNI(this);
    this.os = new SharedMemoryOutputStreamJNI(this);
  }

  @Override
  public InputStream getInputStream() throws IOException { return this.is; }

  @Override
  public OutputStream getOutputStream() throws IOException { return this.os; }

  @Override
  public synchronized void close() throws IOException {
    this.close(shmRef);
    this.shmRef = 0;
  }
}
