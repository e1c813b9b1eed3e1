package com.cyvodex.cloud.utils;

import com.cyvodex.gateway.GatewayContext;
import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

/**
 * This class provides utility methods for converting/handling between IRIS streams and arrays and Java byte arrays and maps.
 */
 public class IRISUtil 
{
	/**
	 * Buffer length for data reads / writes
	 */
	public static int BUFFER_LENGTH = 32000;
		
	/**
	 * Convert an IRIS stream object to an array of Java bytes.
	 * @param iStream  The IRIS stream object to convert.
	 * @return A Java byte array representing the data in the input stream, or null if the stream is null or empty.
	 * @throws IOException If there is a file I/O error
	 */
	public static byte[] convertIStreamToJBytes(IRISObject iStream) throws IOException {
		// Null and zero-size streams both give null rather than an empty array, so callers must
		// check for null.
		if ((iStream == null) || (iStream.getLong("Size") == 0)) {
			return null;
		}
		// Rewind so the copy starts at the beginning even if the stream was read or written
		// before.
		iStream.invoke("Rewind");
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		while (false == (iStream.getBoolean("AtEnd"))) {
			// A read may return fewer than BUFFER_LENGTH bytes; the loop ends only when AtEnd is
			// reported true.
			byte[] b = iStream.invokeBytes("Read",  BUFFER_LENGTH);
			byteArray.write(b);
		}
		return byteArray.toByteArray();
	}

	/**
	 * Convert an array of Java bytes into an out-going IRIS stream.
	 * @param bytes The array of bytes to convert to an IStream
	 * @return An IRIS global binary stream, or null if the bytes are null or empty
	 * @throws IOException If there is a file I/O error
	 */
	public static IRISObject convertJBytesToIStream(byte[] bytes) throws IOException 
	{		
		// Empty input gives null, not an empty stream, matching convertIStreamToJBytes.
		if ((bytes == null) || (bytes.length == 0)) {
			return null;
		}		
		IRIS iris = GatewayContext.getIRIS(); 
		IRISObject iStream = (IRISObject)iris.classMethodObject("%GlobalBinaryStream",  "%New");		
		ByteArrayInputStream byteArray = new ByteArrayInputStream(bytes);
		byte[] buffer = new byte[BUFFER_LENGTH];
		byte[] b = null;
		int len;
		while ((len = byteArray.read(buffer)) > 0) 
		{
			// A full buffer is sent as it is; the reused buffer still works because the next read
			// overwrites it. Only the last chunk is shorter, e.g. 70000 bytes go as 32000, 32000
			// and 6000.
			if (len == BUFFER_LENGTH) {
				iStream.invoke("Write", buffer);
			} else {
				// Partial chunk: write only the bytes actually read
				b = new byte[len];
				System.arraycopy(buffer,  0,  b,  0,  len);
				iStream.invoke("Write",  b);
			}
		}
		return iStream;
	}

	/**
	 * Convert an IRIS %ArrayOfDataTypes object to a Java HashMap type for easier manipulation in Java code.
	 * @param iArray The IRIS %ArrayOfDataTypes object to convert.
	 * @return A Java map of the array's keys to their values, or null if the array is null or empty.
	 * @throws IOException If there is a file I/O error
	 */
	public static HashMap<String, String> convertIArrayToJMap(IRISObject iArray) throws IOException {
		// Empty arrays give null rather than an empty map.
		if ((iArray == null) || (iArray.invokeLong("Count") == 0)) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// Next with an empty key returns the first key; a null return marks the end of the keys.
		String key = iArray.invokeString("Next", "");
		while ( key != null ) {
			String value =  iArray.invokeString("GetAt",  key);
			map.put(key, value);
		    key = iArray.invokeString("Next",  key);
		}
		return map;
	}
	
	/**
	 * Convert an array of Java bytes into an out-going IRIS %GlobalCharacterStream.
	 * @param bytes The array of bytes to convert to an IStream
	 * @param encoding The character encoding of the bytes
	 * @return An IRIS global character stream, or null if the bytes are null or empty
	 * @throws IOException If there is a file I/O error
	 */
	public static IRISObject convertJBytesToICStream(byte[] bytes, String encoding) throws IOException 
	{		
		if ((bytes == null) || (bytes.length == 0)) {
			return null;
		}		
		ByteArrayInputStream bytesIn= new ByteArrayInputStream(bytes);
		InputStreamReader readIn = new InputStreamReader(bytesIn, encoding);
		
		IRIS iris = GatewayContext.getIRIS(); 
		IRISObject iStream = (IRISObject)iris.classMethodObject("%GlobalCharacterStream",  "%New");		

		char[] chars = new char[BUFFER_LENGTH];
		int numRead = 0;
		// Text is sent in chunks of at most BUFFER_LENGTH chars; an unknown encoding name fails
		// with UnsupportedEncodingException when the reader is created.
		while ((numRead = readIn.read(chars, 0, chars.length)) != -1) {
			String s = new String(chars, 0, numRead);
		    iStream.invoke("Write", s);
		}
		return iStream;
	}

	/**
	 * Convert a byte array from one encoding type to another.
	 * @param bytes The array of bytes to convert
	 * @param inEncoding The character encoding of the source bytes
	 * @param outEncoding The character encoding of the result
	 * @return The bytes re-encoded in the target encoding
	 * @throws IOException If there is a file I/O error
	 */
	public static byte[] convertJBytesEncoding(byte[] bytes, String inEncoding, String outEncoding) throws IOException {
		// Unlike the other converters, null input is not checked here and leads to an exception,
		// and empty input gives an empty array.
		ByteArrayInputStream bytesIn= new ByteArrayInputStream(bytes);
		InputStreamReader readIn = new InputStreamReader(bytesIn, inEncoding);
		
		char[] buffer = new char[BUFFER_LENGTH];
		int numRead = 0;
		ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
		OutputStreamWriter writeOut = new OutputStreamWriter(bufferOut, outEncoding);
		
		while ((numRead = readIn.read(buffer, 0, buffer.length)) != -1) {
			writeOut.write(buffer, 0, numRead);
		}
		// The flush pushes any buffered encoded bytes into bufferOut; without it the result could
		// be truncated.
		writeOut.flush();

		return bufferOut.toByteArray();
	}
	
}
