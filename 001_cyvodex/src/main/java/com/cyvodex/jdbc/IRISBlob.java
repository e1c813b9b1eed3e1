package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The representation (mapping) in the Java programming language of an SQL BLOB value. An SQL BLOB is a built-in type that stores a Binary Large OBject as a column value in a row of a database table. The driver implements Blob using an SQL locator(BLOB), which means that a Blob object contains a logical pointer to the SQL BLOB data rather than the data itself. A Blob object is valid for the duration of the transaction in which it was created.
 * 
 * Methods in the interfaces ResultSet, CallableStatement, and PreparedStatement, such as getBlob() and setBlob(), allow a programmer to access an SQL BLOB value. The Blob interface provides methods for materializing a BLOB value on the client as a byte[] array.
 * 
 */
public class IRISBlob extends RealStream implements Blob {

	/** 
	 * Constructs a new IRISBlob within the context of the connection specified.
	 * 
	 * @param conn to use.
	 * @param oref containing the object reference (OREF) that points to the blob object data. 
	 * @param scn to use for the object.
	 * @param streamType to use for the blob.
	 * @param sqlType to assign to the blob.
	 * @throws SQLException if constructing this blob cannot complete for any reason, including I/O errors.
	 */
	IRISBlob(IRISConnection conn, byte[] oref, int scn, int streamType, int sqlType) throws SQLException {
		// Size is fetched once here so that length() can answer from the cached field without a
		// server round trip.
		super(conn, oref, scn, streamType, sqlType, 0);
		getStreamSize();
	}

	/**  
	 * Constructs a new IRISBlob within the context of the connection specified.
	 * 
	 * @param conn to use.
	 * @param handle to use for the blob.
	 * @param scn to use for the object.
	 * @throws SQLException if constructing this blob cannot complete for any reason, including I/O errors.
	 */
	IRISBlob(IRISConnection conn, byte[] handle, int scn) throws SQLException {
		// always binary stream for BLOB
		super(conn, handle, scn, 1, Types.LONGVARBINARY, 0);
		
		// Same as the other constructor: caches the size that length() and the input streams rely
		// on.
		getStreamSize();
	}

	/**
	 * Gets the number of bytes in the BLOB value designated by this Blob object.
	 * 
	 * @return length of the BLOB in bytes.
	 * @throws SQLException if there is an error accessing the length of the BLOB.
	 */
	public long length() throws SQLException {
		// A closed blob must not report its last cached size as if it were still valid.
		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}
		return size;
	}
	
	/**
	 * Returns a copy of the BLOB  (bytes), as an array of bytes.
	 * 
	 * @param pos the ordinal position of the first byte in the BLOB value to be extracted;  the first byte is at position 1.
	 * @param len the number of consecutive bytes to be copied; 0 <= length <= length of BLOB.
	 * @return a byte array containing up to len consecutive bytes from
	 *         the BLOB starting with the byte position specified in position;
	 *         the length of the array will be len, or 0 if len is 0.
	 * @throws SQLException if there is an error accessing the BLOB.
	 */
	synchronized public byte[] getBytes(long pos, int len) throws SQLException {
		// Position and length are passed straight through; range checks and the 1-based origin are
		// left to getByteStream.
		return getByteStream(pos,len);
	}
	
	/**
	 * Returns an InputStream object that contains a stream of the BLOB value designated by this Blob object.
	 * 
	 * @return the stream object.
	 * @throws SQLException if there is an error accessing the BLOB.
	 */
	synchronized public InputStream getBinaryStream() throws SQLException {
		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}
		// The returned stream shares this blob's state, so closing it releases a read lock rather
		// than closing the blob.
		return new IRISInputStream(this);
	}

	/**
	 * Determines the byte position at which the specified byte pattern begins within the BLOB.
	 * 
	 * @param pattern the byte array to search for within the BLOB.
	 * @param start the position at which to begin searching; the first position is 0.
	 * @return the position at which the pattern appears, else -1.
	 * @throws SQLException if there is an error accessing the BLOB.
	 */
	synchronized public long position(byte[] pattern, long start) throws SQLException {
		// The pattern is passed unchanged; an empty pattern or a start past the end is left to
		// getPosition.
		return this.getPosition(pattern, start);		
	}

	/** 
	 * Determines the byte position at which the specified pattern begins within the BLOB.
	 * 
	 * @param pattern the Blob object designating the BLOB value for which to search.
	 * @param start the position at which to begin searching. The first position is 0.
	 * @return the position at which the pattern begins, else -1.
	 * @throws SQLException if there is an error accessing the BLOB.
	 */
	synchronized public long position(Blob pattern, long start) throws SQLException {
		// The pattern blob is fully materialized first; lengths over Integer.MAX_VALUE wrap when
		// cast to int.
		return this.getPosition(pattern.getBytes(1, (int)pattern.length()), start);		
	}

	/**
	 * Retrieves a stream that can be used to write to this blob, starting at position pos. 
	 * 
	 * @param pos the position in the blob object at which to start writing.
	 * @return an output stream to write to the blob.
	 * @throws SQLException if there is an error accessing the BLOB.
	 */
	public OutputStream setBinaryStream(long pos) throws SQLException  {
		// The write happens through the returned stream, so the cached size here is only refreshed
		// by setBytes or truncate.
		return new IRISOutputStream(this,pos);
	}

	/**
	 * Writes the given array of bytes to the blob, starting at position pos, and returns the number of bytes written. 
	 * 
	 * @param pos the position in the blob object at which to start writing.
	 * @param bytes the array of bytes to be written to the blob object.
	 * @return the number of bytes written.
	 * @throws SQLException if there is an error accessing the BLOB.
	 */
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		// A null array throws NullPointerException here, before anything is sent.
		return setBytes(pos,bytes,0,bytes.length);
	}

	/**
	 * Writes len bytes of the given array of bytes to the blob, 
	 * starting at position pos in the blob object and starting at offset offset in the array of bytes; 
	 * returns the number of bytes written.
	 * 
	 * @param pos the position in the blob object at which to start writing.
	 * @param bytes the array of bytes to be written to the blob object.
	 * @param offset the offset in the array of bytes at which to start reading the bytes.
	 * @param len the number of bytes to be written to the blob object.
	 * @return the number of bytes written.
	 * @throws SQLException if there is an error accessing the BLOB.
	 */
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		// Writes first, then refreshes size, so length() reflects any growth; if sendBytes throws,
		// size keeps its old value.
		int res = sendBytes(pos, bytes, offset, len);
		getStreamSize();
		return res;
	}

	/**
	 * Truncates the blob to be len bytes long. 
	 * 
	 * @param length the number of bytes the blob should be truncated to.
	 * @throws SQLException if there is an error accessing the BLOB.
	 */
	public void truncate(long length) throws SQLException  {
		// Size is re-read after truncation so length() never reports the length from before the
		// truncate.
		truncateStream(length);
		getStreamSize();
	}

	/**
	 * This method frees the Blob object and releases the resources that it holds. 
	 * 
	 * @throws SQLException if there is an error freeing the BLOB.
	 */
	public void free() throws SQLException {
		// free() is close(); any failure, checked or not, is rewrapped as a general SQLState S1000
		// error.
		try {
			close();
		}
		catch (Exception e) {
			throw new SQLException("Error freeing blob " + e.getMessage(), "S1000"); 
		}
	}

	/**
	 * Retrieves an InputStream object that contains a partial Blob value, 
	 * starting with the byte specified by pos, which is length bytes in length.
	 * 
	 * @param pos the offset to the first byte of the partial value to be retrieved.
	 * @param length the length in bytes of the partial value to be retrieved.
	 * @return the InputStream object.
	 * @throws SQLException if there is an error accessing the BLOB.
	 */
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		// The slice is copied into memory and wrapped as a detached binary stream (type 1), so
		// reading it needs no further server calls; a length over Integer.MAX_VALUE wraps when
		// cast to int.
		return new IRISInputStream(getBytes(pos, (int)length), 1, sqlType, 0);
	}

}
