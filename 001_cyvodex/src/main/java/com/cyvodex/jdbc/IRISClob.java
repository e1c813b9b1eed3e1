package com.cyvodex.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The representation (mapping) in the Java programming language of an SQL CLOB value. An SQL CLOB is a built-in type that stores a Character Large OBject as a column value in a row of a database table. The driver implements Clob using an SQL locator(CLOB), which means that a Clob object contains a logical pointer to the SQL CLOB data rather than the data itself. A Clob object is valid for the duration of the transaction in which it was created.
 * 
 * Methods in the interfaces ResultSet, CallableStatement, and PreparedStatement, such as getClob and setClob allow a programmer to access an SQL CLOB value. The Clob interface provides methods for materializing a CLOB value on the client as a String.
 */
public class IRISClob extends RealStream implements Clob {

	/** 
	 * Constructs a new IRISClob within the context of the connection specified.
	 * 
	 * @param conn IRISConnection to use.
	 * @param oref containing the object reference (OREF) that points to the CLOB object data.
	 * @param scn to which the CLOB belongs.
	 * @param streamType to use for the CLOB.
	 * @param sqlType to assign to the CLOB.
	 * @throws SQLException if constructing this CLOB cannot complete for any reason, including I/O errors.
	 */
	IRISClob(IRISConnection conn, byte[] oref, int scn, int streamType, int sqlType) throws SQLException {
		// Size is cached at construction so that length() needs no server call.
		super(conn, oref, scn, streamType, sqlType, 0);
		getStreamSize();
	}

	/** 
	 * Constructs a new IRISClob within the context of the connection specified.
	 * 
	 * @param conn IRISConnection to use.
	 * @param handle to use for the clob.
	 * @param scn to which the CLOB belongs.
	 * @throws SQLException if constructing this CLOB cannot complete for any reason, including I/O errors.
	 */
	IRISClob(IRISConnection conn, byte[] handle, int scn) throws SQLException {
		// assume character Stream for CLOB
		super(conn, handle, scn, 0, Types.LONGVARCHAR, 0);
		
		// Type 0 marks a character stream; the cached size feeds length() and the readers built on
		// this clob.
		getStreamSize();
	}
	
	/**
	 * Returns the number of characters in the CLOB value designated by this Clob object.
	 * 
	 * @return length of the CLOB in characters.
	 * @throws SQLException if there is an error accessing the length of the CLOB.
	 */
	public long length() throws SQLException {
		// Refuses to report a stale cached size once the clob is closed.
		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}
		return size;
	}
	
	/**
	 * Returns a copy of a substring of the CLOB  (characters), as a String.
	 * 
	 * @param pos the ordinal position of the first character in the CLOB value to be extracted; the first character is at position 1.
	 * @param len the number of consecutive characters to be copied.
	 * @return a String that is the specified substring in the CLOB value
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	synchronized public String getSubString(long pos, int len) throws SQLException {
		try {
			// For a character stream the server counts pos and len in characters (GB) and sends
			// them as UTF-8.
			byte[] bytes = getByteStream(pos,len);
			// A null result from the server is returned as null, not as an empty string.
			if(bytes == null){
				return null;
			}
			// Bytes are decoded as UTF-8 whatever the platform default charset is.
			return new String(bytes,"UTF-8");
		}
		catch (Exception ex) {
			// The SQLState and the cause are lost here; only the message is kept.
			throw new SQLException(ex.getMessage());
		}
	}
	
	/**
	 * Returns a reader object that contains a character stream of the CLOB value designated by this Clob object.
	 * 
	 * @return the stream object.
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	synchronized public Reader getCharacterStream() throws SQLException {
		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}
		// The reader reads through this clob's own state instead of a copy.
		return new IRISReader(this); 
	}
	
	/**
	 * Returns an InputStream object that contains an ASCII stream of the CLOB value designated by this Clob object.
	 * 
	 * @return the stream object.
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	synchronized public InputStream getAsciiStream() throws SQLException {
		if (closed) {
			throw new SQLException("This stream object is closed", "08003");
		}
		// The ASCII stream returns the raw stored bytes with no charset conversion.
		return new IRISInputStream(this);
	}

	/**
	 * Determines the character position at which the specified substring begins within the CLOB object.
	 * 
	 * @param searchstr substring to be searched for.
	 * @param start position at which to begin searching; the first position is 0.
	 * @return position at which the substring begins, else -1.
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	synchronized public long position(String searchstr, long start) throws SQLException { 
		// The search string goes as UTF-8, the encoding getSubString decodes.
		return this.getPosition(searchstr.getBytes(StandardCharsets.UTF_8), start);
	}

	/** 
	 * Determines the character position at which the specified substring begins within the CLOB.
	 * 
	 * @param searchstr the Clob object designating the CLOB value for which to search.
	 * @param start the position at which to begin searching. The first position is 0.
	 * @return position at which the substring begins, else -1.
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	synchronized public long position(Clob searchstr, long start) throws SQLException {
		// The whole pattern clob is materialized as a String; a length over Integer.MAX_VALUE
		// wraps when cast to int.
		return this.getPosition(searchstr.getSubString(1, (int)searchstr.length()).getBytes(StandardCharsets.UTF_8), start);
	}

	/** 
	 * Writes the given Java String to the CLOB value that this Clob designates at the position pos. 
	 * 
	 * @param pos the position at which to start writing to the CLOB value that this Clob object represents.
	 * @param str the string to be written to the CLOB value that this Clob designates.
	 * @return the number of characters written.
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	public int setString(long pos, String str) throws SQLException  {
		return setString(pos, str,0,str.length());
	}

	/** 
	 * Writes len characters of str to the CLOB value that this Clob represents, starting at character pos, and returns the number of characters written.
	 * 
	 * @param pos the position at which to start writing to the CLOB value that this Clob object represents.
	 * @param str the string to be written to the CLOB value that this Clob object represents.
	 * @param offset the offset into str to start reading the characters to be written.
	 * @param len the number of characters to be written.
	 * @return the number of characters written. 
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		// offset and len count characters; the characters they select go as UTF-8.
		byte[] bytes = str.substring(offset, Math.min(str.length(), offset + len)).getBytes(StandardCharsets.UTF_8);
		int res = sendBytes(pos, bytes, 0, bytes.length);
		// Refreshes the cached size after the write so that length() sees any growth.
		getStreamSize();
		return res;
	}

	/**
	 * Retrieves a stream to be used to write Ascii characters to the CLOB value that this Clob object represents, starting at position pos.
	 * 
	 * @param pos the position at which to start writing to the CLOB object.
	 * @return the stream to which ASCII encoded characters can be written.
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	public OutputStream setAsciiStream(long pos) throws SQLException {
		// Bytes written here go through unconverted, so this writes the same raw data as the blob
		// variant.
		return new IRISOutputStream(this,pos);
	}

	/**
	 * Retrieves a stream to be used to write a stream of characters to the CLOB value that this Clob object represents, starting at position pos.
	 * 
	 * @param pos the position at which to start writing to the CLOB object.
	 * @return the stream to which a stream of characters can be written.
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	public Writer setCharacterStream(long pos) throws SQLException {
		// Writes through the returned writer do not refresh the cached size seen by length().
		return new IRISWriter(this,pos);
	}

	/**
	 * Truncates the CLOB value that this Clob designates to have a length of len characters.
	 * 
	 * @param length the number of characters the CLOB should be truncated to.
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	public void truncate(long length) throws SQLException {
		// Re-reads the size so length() matches the truncated value.
		truncateStream(length);
		getStreamSize();
	}

	/**
	 * This method frees the Clob object and releases the resources that it holds. 
	 * 
	 * @throws SQLException if there is an error freeing the CLOB.
	 */
	public void free() throws SQLException {
		try {
			// Any failure during close is reported with the general SQLState S1000.
			close();
		}
		catch (Exception e) {
			throw new SQLException("Error freeing clob " + e.getMessage(), "S1000"); 
		}

	}

	/**
	 * Retrieves a Reader object that contains a partial Clob value, starting with the character specified by pos,
	 * which is length characters in length.
	 * 
	 * @param pos the offset to the first character of the partial value to be retrieved.
	 * @param length the length in characters of the partial value to be retrieved.
	 * @return the Reader object through which the partial value can be read.
	 * @throws SQLException if there is an error accessing the CLOB.
	 */
	public Reader getCharacterStream(long pos, long length)
			throws SQLException {
		// The substring is fetched eagerly and the reader works from that String, detached from
		// the server.
		return new IRISReader(getSubString(pos, (int)length));
	}

}
