package com.cyvodex.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.locks.LockSupport;

/**
 * Stands in for the database server's side of a shared memory session; the client's side is the
 * stand-in library libxdevshm (stubs/shm/xdevshm.c), which the driver loads from the install
 * directory's bin. The segment is the file xdevshm.&lt;job&gt; in the install directory, mapped by
 * both processes. Layout (native byte order): the client-to-server ring's write and read
 * positions (longs, bytes so far), the server-to-client ring's, a closed flag (int, set by either
 * side), the size of each ring (int), then the two rings. A writer copies its bytes (all that
 * fit, across the ring's end) before it publishes its new position; an empty or full ring is
 * polled with a short sleep.
 */
final class SharedMemorySegment {
	private static final VarHandle LONG = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.nativeOrder());
	private static final VarHandle INT = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.nativeOrder());
	private static final int UP = 0, DOWN = 16, CLOSED = 32, SIZE = 36, DATA = 40;
	private static final int RING = 1 << 16;

	private final Path file;
	private final MappedByteBuffer map;

	/** Creates the segment's file and maps it. */
	SharedMemorySegment(Path file) throws IOException {
		this.file = file;
		try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
				StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			map = ch.map(FileChannel.MapMode.READ_WRITE, 0, DATA + 2 * RING);
		}
		INT.setRelease(map, SIZE, RING);
	}

	/** The client's bytes; the end once the segment is closed and they are all read. */
	InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				long read = (long) LONG.get(map, UP + 8);
				long avail;
				while (true) {
					boolean closed = (int) INT.getAcquire(map, CLOSED) != 0;
					avail = (long) LONG.getAcquire(map, UP) - read;
					if (avail > 0)
						break;
					if (closed)
						return -1;
					LockSupport.parkNanos(100_000);
				}
				int at = (int) (read % RING);
				int n = (int) Math.min(avail, len);
				int first = Math.min(n, RING - at); // up to the ring's end, the rest from its start
				map.get(DATA + at, b, off, first);
				map.get(DATA, b, off + first, n - first);
				LONG.setRelease(map, UP + 8, read + n);
				return n;
			}
		};
	}

	/** Writes all the bytes to the client, waiting for room; fails once the segment is closed. */
	OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				long write = (long) LONG.get(map, DOWN);
				while (len > 0) {
					int room = RING - (int) (write - (long) LONG.getAcquire(map, DOWN + 8));
					if (room == 0) {
						if ((int) INT.getAcquire(map, CLOSED) != 0)
							throw new IOException("shared memory closed");
						LockSupport.parkNanos(100_000);
						continue;
					}
					int at = (int) (write % RING);
					int n = Math.min(len, room);
					int first = Math.min(n, RING - at);
					map.put(DATA + RING + at, b, off, first);
					map.put(DATA + RING, b, off + first, n - first);
					write += n;
					off += n;
					len -= n;
					LONG.setRelease(map, DOWN, write);
				}
			}
		};
	}

	/** Marks the segment closed, so that the client sees the end, and removes its file. */
	void close() throws IOException {
		INT.setRelease(map, CLOSED, 1);
		Files.deleteIfExists(file);
	}
}
