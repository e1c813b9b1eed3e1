package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The <code>IRISInputStream</code> class is utilized by <code>IRISBlob</code> and <code>IRISClob</code> to 
 * read data as inputStream's from a stream with the interface defined by 
 * <code>InputStream</code>.
 */
public class IRISInputStream extends InputStream {
	Stream stream = null;
	
	private boolean closed = false;
	
	/**
	 * Constructs a new <code>IRISInputStream</code> passing in the values to be used to populate it.
	 * 
	 * @param con Connection which holds the breath of information.
	 * @param oref object reference.
	 * @param scn server context number.
	 * @param streamType type of stream being used.
	 * @param sqlType integer value of the SQL type.
	 * @param maxLen integer for max length of <code>RawBytes</code>
	 * @throws SQLException if there is an error constructing input stream object
	 */
	IRISInputStream(IRISConnection con, byte[] oref, int scn, int streamType, int sqlType, int maxLen) throws SQLException {
		// The size is fetched up front so that available() and toByte() have stream.size ready.
		stream = new RealStream(con, oref, scn, streamType, sqlType, maxLen);
		((RealStream)stream).getStreamSize();
	}
	
	/**
	 * Constructs a new <code>IRISInputStream</code>.
	 * Type 1 creates a binary stream, any other type a character stream. 
	 * 
	 * @param conn Connection which holds the breath of information.
	 * @param handle to be used for the input stream.
	 * @param scn server context number.
	 * @param type type of stream being used.
	 * @throws SQLException
	 */
	IRISInputStream(IRISConnection conn, byte[] handle, int scn, int type) throws SQLException {
		init(conn, handle, scn, type);
	}

	/**
	 * Constructs a new <code>IRISInputStream</code> passing in <code>RealStream</code> type source.
	 * 
	 * @param source to be integrated into the new InputStream.
	 * @throws SQLException if there is an error constructing input stream object
	 */
	IRISInputStream(RealStream source) throws SQLException {
		// The source's stream type and SQL type are overwritten to match its class, so a blob
		// always reads as binary and a clob as characters.
		stream = source;
		if(source instanceof IRISBlob){
			stream.streamType = 1;
			stream.sqlType = Types.LONGVARBINARY;
		}else{
			stream.streamType = 0;
			stream.sqlType = Types.LONGVARCHAR;
		}
		// Size is re-fetched only when a non-empty source has been partly consumed; a zero-size
		// source is never refreshed here.
		if ((stream.size > 0) && ( stream.size != stream.available)) {
			((RealStream)stream).getStreamSize();
		}
	}

	
	/**
	 * Constructs a new <code>IRISInputStream</code>.
	 * Type 1 creates a binary stream, any other type a character stream. 
	 * 
	 * @param conn Connection which holds the breath of information.
	 * @param handle to be used for the input stream.
	 * @param type type of stream being used.
	 * @throws SQLException
	 */
	public IRISInputStream(IRISConnection conn, byte[] handle, int type) throws SQLException {
		init(conn, handle, 0, type);
	}
	

	/**
	 * Constructs a new <code>IRISInputStream</code>.  
	 * Follows same process as regular constructor but passes in a byte array, not an OREF.
	 * 
	 * @param bytes represents an <code>RawBytes</code>.
	 * @param streamType type of stream being used.
	 * @param sqlType integer value of the SQL type.
	 * @param maxLen integer for max length of <code>RawBytes</code>
	 * @throws SQLException if there is an error constructing input stream object.
	 */
	IRISInputStream(byte[] bytes, int streamType,  int sqlType, int maxLen) throws SQLException {
		// Wraps bytes already held in memory; no connection is involved.
		stream = new FakeStream(bytes, streamType, sqlType, maxLen);
	}

	/**
	 * Initializing for constructors: type 1 creates a binary stream, any other type a character stream.
	 * 
	 * @param conn for the Connection which contributes the breath of information.
	 * @param oref object reference to be used for the <code>RealStream</code> that will be created.
	 * @param scn server context number (only used if originating here, otherwise equals 0).
	 * @param type of stream to be utilized.
	 * @throws SQLException if there is an error constructing input stream object.
	 */
	private void init(IRISConnection conn, byte[] oref, int scn, int type) throws SQLException {
		// Only type 1 is binary; any other value, including unknown ones, falls back to a
		// character stream.
		if(type == 1){
			stream = new RealStream(conn, oref, scn, 1, Types.LONGVARBINARY, 0);
		}else{
			stream = new RealStream(conn, oref, scn, 0, Types.LONGVARCHAR, 0);
		}
		((RealStream)stream).getStreamSize();

	}
	
	/**
	 * Returns the number of bytes available from the input stream based on the defined size.
	 */
	public int available() throws IOException {
		if (closed) {
			throw new IOException("This input stream object has been closed.");
		}
		return stream.available();
	}

	/**
	 * Returns the next byte of data in the stream.
	 */
	public int read() throws IOException {
		byte[] b = new byte[1];
		// A result of 0 or below means end of stream.
		if (this.read(b, 0, 1) <= 0) {
			return -1;
		}
		// The mask keeps the value in the 0..255 range; without it a byte such as 0xFF would come
		// back as -1 and look like end of stream.
		return b[0] & 0x000000FF;
	}
	
	/**
	 * Attempts to read as many bytes as will fit into byte array.
	 * Synchronized to ensure MT safety while the stream methods 
	 * are not abstracted to ensure this is done by this method.
	 * @return the number of bytes read.
	 */
	synchronized public int read(byte[] b, int off, int len) throws IOException {
		if (closed) {
			throw new IOException("This input stream object has been closed.");
		}
		// Per the InputStream contract, a zero-length read returns 0 even at end of stream.
		if (len == 0) {
			return 0;
		}
		int l;
		try {
			int ret = 0;
			// Loops because one fetch may return fewer bytes than asked for; it stops when len is
			// filled or the stream ends.
			do {
				l = stream.fetchStream( b, stream.streamType, off+ret, len-ret);
				if (l < 0) {
					// A negative result is passed on only when nothing was read; otherwise the
					// partial count is returned and the end is reported by the next call.
					if (ret == 0) {
						ret = l;
					}
					break;
				}
				ret += l;				
			} while (ret < len);
			return ret; 
		} catch (Exception e) {
			// Any failure, including an SQLException from the fetch, surfaces as IOException to
			// match the InputStream contract.
			throw new IOException("Unable to read stream data: " + e.getMessage());
		}
	}
	
	/**
	 * Closes the stream object.
	 */
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		// A LOB source is owned by its IRISBlob or IRISClob, so only its read lock is released;
		// other sources are closed outright.
		if(stream instanceof IRISBlob || stream instanceof IRISClob){
			((RealStream)stream).releaseReadLock();
		}else {
			stream.close();
		}
	}
	

	// package-internal access

	/**
	 * Sanity check to make sure stream is valid.
	 * 
	 * @return bool true is Input Stream is null; false if it is valid.
	 */
	boolean isNull() {
		return stream.isNull ();
	}

	/**
	 * Attempts to convert the <code>IRISInputStream</code> to unicode as a <code>String</code>.
	 * 
	 * @return the value in the <code>InputStream</code> as a <code>String</code>.  
	 * @throws <code>SQLException</code> if unable to convert in a UNICODE format.
	 */
	final String toUnicodeString() throws SQLException {
		try {
			// An empty stream returns "" without creating a reader.
			if (stream.size == 0) {
				return "";
			}
			InputStreamReader isr = new InputStreamReader(this, "UTF-8");
			// The buffer is sized to the byte count, which is always at least the number of UTF-8
			// characters.
			char[] cb = new char[stream.size];
			// Reads repeat until the buffer is full or the stream ends; if nothing is read, -1
			// makes the String constructor throw, and that surfaces as SQLException.
			int i = isr.read(cb);
			while (i > 0 && i < cb.length) {
				int n = isr.read(cb, i, cb.length - i);
				if (n < 0) {
					break;
				}
				i += n;
			}
			return new String(cb,0,i);
		} catch(Exception e){
			 throw new SQLException("Error read stream data " + e.getMessage(), "S1000");
		}

	}
	
	/**
	 * Attempts to get the value in <code>RawBytes</code>.
	 * 
	 * @return value in <code>RawBytes</code> byte-array format to perform additional operations
	 * @throws <code>SQLException</code> if unable to convert to byte-array format
	 */
	final byte[] toByte() throws SQLException {
		try {
			byte b[] = new byte[stream.size];
			// The buffer is stored on the stream as RawBytes before it is filled, so the stream
			// refers to the same array that is returned.
			stream.RawBytes = b;
			// The count returned by read is ignored; a short read leaves the tail of b as zeros.
			read(b,0,stream.size);			
			return b;

		} catch(Exception e){
			 throw new SQLException("Error reading stream data.", "S1000");
		}
	}
}
