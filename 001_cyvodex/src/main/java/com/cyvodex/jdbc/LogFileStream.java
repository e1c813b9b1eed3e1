package com.cyvodex.jdbc;

import com.cyvodex.util.VersionInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class logs the method calls and the data being exchanged between the
 * client and the server. The data is displayed in a hexadecimal form, together
 * with its printable characters.
 */
@SuppressWarnings("deprecation")
public final class LogFileStream implements AutoCloseable {
	/**
	 * Direction flags passed as the type argument of dump; any value other than LOG_SENT is logged
	 * as "Received".
	 */
	static final int LOG_RECEIVED = 0;
	static final int LOG_SENT = 1;

	private static final String lineSeparator = System.getProperty("line.separator");

	private PrintWriter output;

	private StringBuffer buffer;

	private StringBuffer asciiDump;

	private boolean closed;

	private TLSimpleDateFormat simpleDateFormat = new TLSimpleDateFormat("MM/dd/yy-HH:mm:ss:SSS");

	// if logging is suppressed (starts with "-")
	public boolean bSkipLogging = false;

	private byte[] delayedWriteBuffer = null;

	// record of log file name
	private String logFileName = null;

	// reference count of output PrintWriter
	private int refCount = 0;

	/**
	 * Set only for standard output, so close() leaves System.out open.
	 */
	private boolean cantClose = false;

	/**
	 * Number of bytes per line in the log file (16 or 14).
	 */
	public int bytesPerLine = 16;

	public static void log(LogFileStream logStream, String msg) {
		if (logStream != null) {
			logStream.logApi(msg);
		}
	}

	public LogFileStream(PrintWriter writer) {
		output = writer;
		buffer = new StringBuffer();
		asciiDump = new StringBuffer(20);
		logFileName = null;
	}

	/**
	 * Creates a LogFileStream object based on the path.
	 * 
	 * +: deletes the file first and starts a new one
	 * 
	 * empty: appends
	 * 
	 * -: skips logging of YQ and Y4 messages
	 * 
	 * SYSTEM.OUT: writes to the standard output
	 * 
	 * @param path path of the file to create
	 * @throws IOException
	 */
	public LogFileStream(String path) throws IOException {
		buffer = new StringBuffer();
		asciiDump = new StringBuffer(20);

		// scan all of the leading characters here
		boolean bNewFile = false;
		if (path.startsWith("+")) {
			bNewFile = true;
			path = path.substring(1);
		}
		if (path.startsWith("-")) {
			bSkipLogging = true;
			path = path.substring(1);
		}

		// The "+" and "-" prefixes are stripped first, in that order, so "+-SYSTEM.OUT" still
		// reaches here; such a stream has no file name and is never reopened.
		if (path.toUpperCase().contentEquals("SYSTEM.OUT")) {
			output = new PrintWriter(System.out);
			cantClose = true;
			return;
		}

		// a file name ending in "16" before the extension selects 16 bytes per line
		File file = new File(path);
		String filename = file.getName();

		int pos = filename.lastIndexOf(".");
		// Example: "trace16.log" has "16" just before the dot and gets 16 bytes per line;
		// "trace.log" gets 14. The pos > 2 test means a name like "16.log" counts as 14.
		if ((pos > 2) && filename.substring(pos - 2, pos).equals("16")) {
			bytesPerLine = 16;
		} else {
			bytesPerLine = 14;
		}

		logFileName = path;
		if (bNewFile) {
			file.delete(); // if asked, start a new file
		}
		output = new PrintWriter(new FileOutputStream(file, true),
				// flush on println
				true);
		// The constructor holds the first reference, so one close() drops the count to zero and
		// closes the file.
		++refCount;
	}

	// obtains a reference to the PrintWriter if it is currently open.
	protected synchronized void ref() {
		if (checkForOpenPrintWriter()) {
			++refCount;
		}
	}

	// Returns true if the output PrintWriter was open when the method was called.
	// Otherwise tries to re-open the log file and returns false.
	protected boolean checkForOpenPrintWriter() {
		// A positive count means the writer is open; at zero the file is reopened in append mode
		// and the count becomes one.
		if (refCount > 0) {
			return true;
		}

		if (logFileName != null) {
			// If it was not possible to re-open the log file, the exception is ignored.
			try {
				output = new PrintWriter(
						new FileOutputStream(new File(logFileName), true),
						// flush on println
						true);
				++refCount;
			} catch (FileNotFoundException e) {
			}
		}

		// Returns false even when the reopen succeeded, so callers only learn that the writer had
		// been closed.
		return false;
	}

	// returns the one and only PrintWriter;
	// should be protected by calls to ref() and close().
	protected PrintWriter getPrintWriter() {
		return output;
	}

	protected String getLogFileName() {
		return logFileName;
	}

	/**
	 * Returns the current time to ms.
	 */
	private String getCurrentTime() {
		return simpleDateFormat.format(Calendar.getInstance().getTime());
	}

	public final void dumpHeader() {
		// Reopens the file if every reference was closed; otherwise output would be a closed
		// writer.
		checkForOpenPrintWriter();
		output.print(lineSeparator + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
		output.print(
				lineSeparator + "\tStarted At:     " + DateFormat.getDateTimeInstance().format(new Date()));
		output.print(lineSeparator + "\tDriver Name:    com.cyvodex.jdbc.IRISDriver");
		output.print(lineSeparator + "\tJar File Name:  " + VersionInfo.getJarFileName());
		output.print(lineSeparator + "\tClient Version: " + VersionInfo.getClientVersion());
		output.print(lineSeparator + "\tCompiled At:    " + VersionInfo.compiledAt());
		output.print(lineSeparator + "\tJDBC Version:   " + VersionInfo.getJDBCVersion());
		output.print(lineSeparator + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-"
				+ lineSeparator);
		output.flush();
	}

	void dump(MessageHeader header, int type) {
		dump(header, type, false);
	}

	void dump(MessageHeader header, int type, String jobID, int deviceID) {
		dump(new byte[0], 0, 0, type, header.hBuffer, jobID, deviceID);
	}

	void dump(MessageHeader header, int type, boolean delayWriteToLog) {
		if (delayWriteToLog) {
			// buffer the header to be written later
			// to preserve the order of events.
			delayedWriteBuffer = header.hBuffer.clone();
		} else {
			dump(new byte[0], 0, 0, type, header.hBuffer, null, -1);
		}
	}

	/**
	 * Dumps the data of the list together with its header.
	 */
	void dump(BufferRO list, int type, String jobID, int deviceID) {
		dump(list.getBuffer(), list.getOffset(), list.getEndLength() - list.getOffset(), type, list.Header.hBuffer,
				jobID, deviceID);
	}

	/**
	 * Writes a message in hexadecimal form to the log.
	 * 
	 * @param stream buffer to be written out
	 * @param offset offset into the buffer
	 * @param count length of the bytes to be written
	 * @param type   LOG_SENT or LOG_RECEIVED
	 * @param header 14 byte header of the message, or null if the header is at
	 *               the start of the buffer
	 */
	final synchronized void dump(byte[] stream, int offset, int count, int type, byte[] header, String jobID,
			int deviceID) {
		checkForOpenPrintWriter();
		asciiDump.delete(0, asciiDump.length());

		// Header bytes 12 and 13 hold the two-letter message code; 89 and 81 are 'Y' and 'Q', 52
		// is '4'. A skipped message also drops any delayed header so it is not logged out of
		// order.
		if (bSkipLogging && (header != null)) {
			// if we were asked to skip logging and have a valid header,
			// check if this is a YQ or Y4 message
			if (((header[12] == 89) && (header[13] == 81)) || ((jobID == "-1") && (header[12] == 89)
					&& (header[13] == 52))) {
				delayedWriteBuffer = null;
				return;
			}
		} else {
			// the header is at the start of the buffer:
			// check for a sent YQ or Y4 message
			if (bSkipLogging && (count == 14) && (offset == 0) && (type == LOG_SENT)) {
				if (((stream[12] == 89) && (stream[13] == 81)) || ((stream[12] == 89) && (stream[13] == 52))) {
					delayedWriteBuffer = null;
					return;
				}
			}
		}

		// if we buffered a log message, write it out first
		if (delayedWriteBuffer != null) {
			// The field is cleared before the recursive call so that call does not write the same
			// header again.
			byte[] delayedWriteBufferCopy = delayedWriteBuffer.clone();
			delayedWriteBuffer = null;
			dump(new byte[0], 0, 0, LOG_RECEIVED, delayedWriteBufferCopy, jobID, deviceID);
		}

		// build the whole entry in the buffer, then write it in one go
		synchronized (buffer) {
			if (type == LOG_SENT) {
				buffer.append(lineSeparator).append("Sent: (").append(getCurrentTime()).append(") [ThreadID = ")
						.append(Thread.currentThread().getId()).append(" ] [JobNumber = ").append(jobID)
						.append(" ] [DeviceID = " + deviceID + " ]").append(lineSeparator);
			} else {
				buffer.append(lineSeparator).append("Received: (").append(getCurrentTime()).append(") [ThreadID = ")
						.append(Thread.currentThread().getId()).append(" ] [JobNumber = ").append(jobID)
						.append(" ] [DeviceID = " + deviceID + " ]").append(lineSeparator);
			}
			buffer.append("Header:").append(lineSeparator);

			int i;

			if (header != null) { // if we were passed a valid header
				formatOffset(0);
				for (int j = 0; j < 14; ++j) { // then use it
					appendCurrent(header[j]);
				}
				formatLastLine(14);
			} else { // otherwise use the first 14 bytes of the buffer
				formatOffset(0);
				for (i = 0; i < 14; ++i) {
					appendCurrent(stream[i]);
				}
				formatLastLine(14);

				// the message body follows the 14 byte header
				offset = 14;
				count -= 14;
			}

			// aligns the line breaks relative to the offset
			int x = (offset % bytesPerLine) - 1;

			int end = count;
			if (count > 0) {
				buffer.append("Message:").append(lineSeparator);
			}

			if (stream != null) {
				// make end absolute if the buffer holds offset + count bytes
				if (stream.length >= (offset + count)) {
					end += offset;
				}

				// Write out the offset from the zero line
				if (end > 0) {
					formatOffset(0);
				}
				for (i = offset; i < end; i++) {
					appendCurrent(stream[i]);
					if (((i - x) % bytesPerLine) == 0) { // line is full
						formatLine();
						if ((i + 1) < end) {
							formatOffset(i - offset + 1);
						}
					}
				}
				// if this is not divided evenly into the bytesPerLine columns
				// add the spacer and pad it
				if (asciiDump.length() != 0) {
					// Pads the last line by the number of missing columns, so the ASCII column
					// lines up with the full lines above it.
					formatLastLine(count % bytesPerLine);
				}
			}

			// The entry is built in buffer and written with one println, so entries from other
			// threads cannot interleave inside it.
			synchronized (output) {
				output.println(buffer);
			}

			buffer.delete(0, buffer.length()); // empty the buffer quickly
		}
		output.flush();
	}

	/**
	 * Converts to hex and appends the current character to the line
	 */
	private synchronized void appendCurrent(byte val) {
		appendCurrentHex(val);
		// Bytes are signed, so values from 0x80 up are negative and print as ".".
		if ((val >= 32) && (val < 127)) { // these must be printable characters
			// put into asciiDump
			asciiDump.append((char) val);
		} else {
			asciiDump.append(".");
		}
	}

	/**
	 * Converts to hex and appends the current character to the line
	 */
	private synchronized void appendCurrentHex(byte val) {
		// A negative byte becomes eight hex digits, such as "FFFFFF80"; only the last two are
		// kept.
		String x = Integer.toHexString(val).toUpperCase();
		if (x.length() == 1) {
			x = "0" + x;
		}
		int len = x.length();
		if (len > 2) {
			x = x.substring(len - 2, len);
		}
		x = x + " ";

		// x is always three characters here, so each byte takes one leading space plus two digits
		// and a space.
		if (x.length() == 2) {
			buffer.append("  ").append(x);
		} else if (x.length() == 3) {
			buffer.append(" ").append(x);
		} else {
			buffer.append(x);
		}
	}

	/**
	 * Appends spaces to the buffer and then the contents of the asciiDump buffer
	 * and then appends a lineSeparator. Final act is to empty the asciiDump buffer.
	 */
	private synchronized void formatLine() {
		// The five spaces set the ASCII column apart from the hex columns.
		asciiDump.insert(0, "     "); // 5 spaces
		buffer.append(asciiDump.toString()).append(lineSeparator);
		asciiDump.delete(0, asciiDump.length());
	}

	/**
	 * Pads the Last Line of the buffer to make it uniformly display Then calls
	 * formatLine for the reset of the work...
	 */
	private synchronized void formatLastLine(int len) {
		if (len != 0) {
			for (int i = len; i < bytesPerLine; i++) { // pad the line
				// Each missing byte takes four characters in the hex area, so four spaces are
				// inserted for each one.
				asciiDump.insert(0, "    ");
			}
		}
		formatLine();
	}

	/**
	 * Converts "num" into a 4 digit hex number and appends it to the string buffer
	 */
	private void formatOffset(int num) {
		buffer.append("  ");
		String x = Integer.toHexString(num); // get it as hex
		int len = x.length(); // lets look at the length now
		// Zero-pads to four digits; larger offsets grow past four digits with no padding.
		while (len++ < 4) { // must be four
			buffer.append("0"); // add zeros to the head when needed
		}
		buffer.append(x.toUpperCase() + ": ");
	}

	// Note this API must be thread safe so it can be used when not
	// running in thread safe environment. Also put in a line
	// separator so all threads print to the right place, even if the
	// write method isn't synchronized in the log writer
	public final synchronized void logApiTime(String text, String jobID, int deviceID) {
		checkForOpenPrintWriter();
		output.println();
		output.println("(" + getCurrentTime() + ") [ThreadID = " + Thread.currentThread().getId() + "] [JobNumber = "
				+ jobID + "] [DeviceID = " + deviceID + "]");
		output.println(text);
		output.flush();
	}

	public final synchronized void logApi(String text) {
		checkForOpenPrintWriter();
		output.println();
		output.println("(" + getCurrentTime() + ") [ThreadID = " + Thread.currentThread().getId() + "]");
		output.println(text);
		output.flush();
	}

	/**
	 * Function close.
	 * <p>
	 * Decrements the reference count and closes the output PrintWriter when it
	 * drops to zero. Standard output is never closed.
	 * <p>
	 */
	@Override
	public final synchronized void close() {
		// Standard output keeps no reference count, so it is never closed.
		if (cantClose) {
			return;
		}

		// The writer is closed once the count reaches zero; later logging reopens the file through
		// checkForOpenPrintWriter.
		if (refCount > 0) {
			--refCount;
		}
		if (refCount <= 0) {
			output.close();
		}
	}
}
