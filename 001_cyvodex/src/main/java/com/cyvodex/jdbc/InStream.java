package com.cyvodex.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The {@code InStream} class reads incoming TCP messages into a buffer.  This buffer is processed
 * within the same thread, except in cases of Stream (BYTE_STREAM) and OOB (OOB_FETCH).
 */
public class InStream {
    /**
     * readMessage relies on this order: types below FETCH_DATA count as non-fetch requests.
     */
    static final int SEND_DATA = 0;
    static final int BYTE_STREAM = 1;
    static final int FETCH_DATA = 2;
    static final int OOB_FETCH = 3; /* OutOfBand Fetch */
    static final int GATEWAY = 4;
    static final int IRISNATIVE = 5;

    /** The {@code IRISConnection} that spawned this {@code InStream} object. */
    public IRISConnection connection;

    /** The optional {@code LogFileStream} determines if the raw inbound Stream data is logged. */
    private LogFileStream logFile;

    /** The {@code BufferRO} (read-only) contains the current chunk of data being processed. */
    public BufferRO wire;

    /** The locale specifies the character set for encoding/decoding the inbound Stream data. */
    String locale;

    /** The InputStream that the inbound data is read from. */
    public InputStream inputStream;

    LinkedBlockingQueue<BufferRO> messages = new LinkedBlockingQueue<BufferRO>(1);

    // Base-value for SYSIO error codes
    static final int sysioErrorBase = 51712;

    /**
     * Initializes the {@code InStream} by setting up an {@code InputStream} to the specified
     * underlying {@code IRISConnection} {@code conn}.
     */ 
    public InStream(IRISConnection conn) {
        inputStream = conn.device.getInputStream();
        connection = conn;
        logFile = connection.getLogFile();
        setLocale(conn.connectionInfo);
    }

    /** Constructor. */
    public InStream(InputStream i, LogFileStream l) {
        // With no connection, locale stays null (Latin-1). The readMessage entry points and SYSIO
        // reads call connection methods unconditionally, so they need one set through
        // setConnection.
        inputStream = i;
        connection = null;
        logFile = l;
        locale = null;
    }

    /** Constructor that uses an existing {@code BufferRO} as the wire. */
    InStream(IRISConnection conn, BufferRO inWire) {
        inputStream = conn.device.getInputStream();
        connection = conn;
        logFile = connection.getLogFile();
        setLocale(conn.connectionInfo);
        // A preset wire is reused by the first BufferRO built in readMessageInternal.
        wire = inWire;
    }

    public void setDevInStream(InputStream inStream) {
        inputStream = inStream;
    }

    /**
     * @param connInfo ConnectionInformation describes the server's configuration information. This
     * assembles the locale that is used for decoding the byte array buffer of an incoming message. 
     */
    public void setLocale(ConnectionInformation connInfo) {
        // serverLocale is read only for non-Unicode servers, where it must be non-null. matches
        // needs the whole uppercased name to equal ISO8859_1, so ISO8859_15 keeps its locale.
        if ((!connInfo.isUnicodeServer) && !connInfo.serverLocale.toUpperCase().matches("ISO8859_1"))
            locale = connInfo.serverLocale;
        else
            locale = null;
    }

    /**
     * @param inLocale The locale that communication with the server will use.
     * @param isUnicodeServer describes whether the server is a Unicode server or not.
     *
     * Sets the locale for this particular instream.
     */
    public void setLocale(String inLocale, boolean isUnicodeServer) {
        if ((!isUnicodeServer) && !inLocale.toUpperCase().matches("ISO8859_1"))
            // null will indicate Latin-1 (ISO-8859-1) will be used by default!
            locale = inLocale;
        else
            locale = null;
    }

    /**
     * Attempts to read the inbound TCP message into {@code buffer} starting from the {@code offset}.
     * @throws IOException if the server-side socket is closed or if the actual client-side socket is closed (preferred).
     * @throws SQLException if the connection is dropped abruptly.
     */
    private int read(byte[] buffer, int offset, int count) throws SQLException, IOException
    {
        // read returns -1 at end of stream and 0 only for a zero count. Either way the stream and
        // the connection are closed before the throw.
        int len = inputStream.read(buffer, offset, count); 
        if (len < 1) {
            inputStream.close();
            if (connection != null) {
                connection.close(); /* Will change internal state which may cause exception paths to be taken.. */
            }
            if (len == 0)
                throw new SQLException("Server unexpectedly closing communication device", "08S01", 461);
            else
                throw new SQLException("Communication error:  Server closed communication device", "08S01", 461);
        }

        return len;
    }

    /**
     * Loop which calls read() until {@code count} has been fully read
     * @throws IOException if the server-side socket is closed or if the actual client-side socket is closed (preferred).
     * @throws SQLException if the connection is dropped abruptly.
     */
    private int readBuffer(byte[] buffer, int offset, int count) throws SQLException, IOException {
        int cb = 0;

        // Short reads are retried, so this never returns fewer than count bytes. A count of 0
        // makes no read call.
        while (cb < count) {
            cb += read(buffer, offset + cb, count - cb);
        }
        return cb;
    }

    /** Call readBuffer with a BufferRO instance instead of a byte array. */
    private int readBuffer(BufferRO list) throws SQLException, IOException {
        // The bytes are appended after the current end, so the buffer must already be sized for
        // them by the constructor, growBuffer or setBuffer.
        int count = list.Header.getMessageLength();
        int offset = list.getEndLength();
        int cb = 0;

        while (cb < count) {
            cb += read(list.getBuffer(), offset + cb, count - cb);
        }
        list.addToEndLength(cb);

        if (logFile != null) {
            logFile.dump(list.getBuffer(), offset, cb, LogFileStream.LOG_RECEIVED, list.Header.hBuffer, connection == null ? "-1" : connection.connectionInfo.srvJobNumber, connection == null ? -1 : connection.device.hashCode());
        }

        return cb;
    }

    /**
     * Sanity-checker for the message Header.
     *
     * @return true if gateway message originating from server
     * @throws SQLException if the header is invalid (e.g. statement mismatch, server/client message errors)
     * @throws IOException from readBuffer call; passed along from read()
     */
    private boolean checkHeader(MessageHeader header, int msgCount, int stmt_id, int type) throws SQLException, IOException {
        /* Read the Header */
        readBuffer(header.hBuffer, 0, 14);

        /* If counts match dont bother with the rest of the header validation */
        if (header.getCount() == msgCount && stmt_id == header.getStatementID())
            return false;

        // If this is a header initiated from IRIS itself, then return that the header is valid,
        // so the header can be processed outside to handle reentrancy
        if (isHeaderInitiatedFromIRIS(header, type))
            return true;
        
        // The exact match is tested before isHeaderInitiatedFromIRIS, so an expected reply is
        // never dispatched as a gateway message. IRISNATIVE needs only the count to match, and the
        // statement number is not compared.
        if (type == IRISNATIVE && header.getCount() == msgCount) {
            return false;
        }

        /* A message with data but no count, statement or error is accepted */
        if (header.getMessageLength() > 0 && header.getCount() == 0 && header.getStatementID() == 0 && header.getError() == 0) {
            return false;
        }

        /* ELSE An Error Occurred */
        if (header.getCount() != msgCount) {
            // Every failure path logs, closes the connection through closeOnBadHeader and then
            // throws.
            String errorMsg =  "Invalid Message Count (452); expected: " + msgCount +
                    " got: " + header.getCount() + ". Server returned: " + header.getError() + ". Closing Connection";
            if (logFile != null){
                logFile.logApiTime("ERROR: " + errorMsg, connection == null ? "-1" : connection.connectionInfo.srvJobNumber, connection == null ? -1 : connection.device.hashCode());
            }
            closeOnBadHeader(header);
            throw new SQLException(errorMsg, "08S01", 452);
        }

        // A stmt_id of 0 means the statement number is not checked.
        if (stmt_id != 0 && stmt_id != header.getStatementID()) {
            String errorMsg = "Invalid Statement Number (452); expected: " + stmt_id +
                    " got: " + header.getStatementID() + ". Server returned: " + header.getError();
            if (logFile != null){
                logFile.logApiTime("ERROR: " + errorMsg, connection == null ? "-1" : connection.connectionInfo.srvJobNumber, connection == null ? -1 : connection.device.hashCode());
            }

            closeOnBadHeader(header);
            throw new SQLException(errorMsg + ". Connection closed", "08S01", 452);
        }

        // Reached only when the counts match, the caller passed stmt_id 0 and the header carries a
        // non-zero statement number.
        closeOnBadHeader(header);
        throw new SQLException("Invalid message received");
    }

    // Entry point for IRISStatement-calls.
    int readMessage(IRISStatement stmt, int type, int allowError) throws SQLException {
        // stmt is dereferenced here, so this entry point needs a non-null statement.
        int stmt_id = stmt.serverCursorNumber;

        /* Deference any outstanding fetches if we are not active or if we are a different more recent statement */
        /* This can safely be done since everything calling this function is by definition serialized. */
        if (connection.activeFetchStatement != null &&
            (connection.activeFetchStatement != stmt || (connection.activeFetchStatement == stmt && type < FETCH_DATA)) &&
            connection.activeFetchStatement.weakResultSetReference != null && connection.activeFetchStatement.outstandingReads > 0) {
            // Replies come back in request order on one stream. So an outstanding out-of-band
            // fetch is read off first if it belongs to another statement, or to this one when it
            // now sends a non-fetch request.
            connection.activeFetchStatement.weakResultSetReference.get().readOOBFetch();
        }

        // Scroll-insensitive fetches are read as send data
        if (type == FETCH_DATA && stmt != null && stmt.resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE)
            type = SEND_DATA;  // faking send data...

        // Scroll-insensitive fetches go through as SEND_DATA, so they neither request the next
        // fetch nor become the active fetch statement.
        int ret = readMessage(stmt, connection.messageCount.count, stmt_id, type, allowError, (type == FETCH_DATA));

        // A fetch that returned an error also clears the active fetch statement.
        if (type == FETCH_DATA && ret == 0)
            connection.activeFetchStatement = stmt; /* Set the Active Fetch Statement */
        else
            connection.activeFetchStatement = null;

        return ret;
    }

    // Entry point for non-IRISStatement-calls.
    int readMessage(int stmt_id, int type, int allowError) throws SQLException {
        connection.checkOutStandingFetches();
        return readMessage(null, connection.messageCount.count, stmt_id, type, allowError, false);
    }

    // Entry point for calls with explicitly changed messageCount
    int readMessage(Object stream, int messageCount, int stmt_id, int type, int allowError) throws SQLException {
        connection.checkOutStandingFetches();
        return readMessage(stream, messageCount, stmt_id, type, allowError, false);
    }

    /**
     * Intermediary function that sends the stream to the lower-level readMessageInternal based on the {@code type}.
     *
     * @param inObj either a Stream or IRISStatement. This parameter is used to maintain state and/or populate fields.
     * @param messageCount specifies a message count.
     * @param stmt_id specifies the statement ID number.
     * @param type the communication adapter's message type.
     * @param allowError flag sent in from IRISConnection.
     * @param requestData flag used in callers for fetch operations; when set, the next fetch is
     * requested from the result set once a successful header has been read
     * @throws SQLException if the message header is invalid, or if the error in the message matches
     * an error cached during communication.
     */
    private int readMessage(Object inObj, int messageCount, int stmt_id, int type, int allowError, boolean requestData) throws SQLException {
        boolean isGatewayMessage;
        while (true) {
            isGatewayMessage = readMessageInternal(inObj, messageCount, stmt_id, type, allowError, requestData);
            // Server-initiated messages are handled, and the loop reads again with the same count
            // until the reply to this request arrives.
            if (isGatewayMessage)
                connection.getGateway().dispatchReentrancy(this, wire.Header.getError());
            else
                break;

            connection.checkOutStandingFetches();
        }

        // Stream data goes to the Stream object, not to wire, so wire.Header would describe an
        // earlier message.
        if (type == BYTE_STREAM)
            return 0;

        return wire.Header.getError();
    }

    /**
     * @param inObj for stream, this argument is a Stream object; for all other message
     * types, this argument is an IRISStatement object.
     * @param messageCount the message count passed to check the current message against
     * @param stmt_id the statement ID passed to check the current message against
     * @param type either 0 ({@code SEND_DATA}), 1 ({@code BYTE_STREAM}), or 2 ({@code FETCH_DATA})
     * @param allowError the error passed by caller used to check against error in header
     * @return true if the message that was read into {@code wire} or {@code messages} is a
     * GATEWAY-type message
     * 
     * @see LogFileStream
     * @see Stream
     * @see IRISStatement
     *
     * Processes incoming message from IRIS and stores into BufferRO instances. Performs sanity
     * checks on incoming message. Handles checking for server-side or client-side communication
     * errors. Handles processing for streamed objects.
     *
     */
    private boolean readMessageInternal(Object inObj, int messageCount, int stmt_id, 
            int type, int allowError, boolean requestData) throws SQLException {
        boolean isForGateway = false;  // True messages trying to talk to us via the Gateway outside of Client/Server

        try {
            MessageHeader header = new MessageHeader();
            int MessageLength;
            // Starting at 1 runs the loop at least once. A header with the high bit set means
            // another chunk of the same message follows.
            int highBit = 1;
            BufferRO list;

            if (type == BYTE_STREAM) {
                Stream cstream = (Stream)inObj;

                /* If this is a Stream Request Read it into a buffer and then convert it to a stream */
                MessageLength = 0;
                // Each stream read refills RawBytes from the start; the array is only ever grown.
                cstream.RawBytesPtr = 0;
                while (highBit != 0) {
                    isForGateway = checkHeader(header, messageCount, stmt_id, type);
                    if (isForGateway)
                        throw new SQLException("Cannot handle reentrancy in the middle of a stream");

                    MessageLength = header.getMessageLength();
                    highBit = header.getHighBit();

                    // A zero-length chunk ends the stream even if its high bit is set.
                    if (MessageLength != 0) {
                        MessageLength = readStream(header, cstream);
                    } else {
                        if (logFile != null && highBit == 0)
                            logFile.dump(null, 0, 0, LogFileStream.LOG_RECEIVED, header.hBuffer, connection.connectionInfo.srvJobNumber, connection.device.hashCode());
                        break;
                    }
                }

                /* it's had an error */
                if (header.getError() == 403) {
                    throw new SQLException("Null stream 403 error! ", "S1000", header.getError());
                }
            } else {
                list = null;
                IRISStatement stmt = (IRISStatement)inObj;

                // A pipelined reply was requested earlier, so it is checked against the count
                // stored then rather than the caller's.
                if (stmt != null && stmt.outstandingReads > 0) {
                    messageCount = stmt.nextServerNumber;  // The count on this outstanding message
                    --stmt.outstandingReads;
                }

                while (highBit != 0) {
                    isForGateway = checkHeader(header, messageCount, stmt_id, type);  // Read message header
                    if (!isForGateway) {
                        // A statement flagged as canceled gets error 100 in place of success.
                        if (stmt != null && stmt.canceled && header.getError() == 0)
                            header.setError(100);

                        // The next fetch is requested as soon as the first good header arrives,
                        // before the body is read. This happens only once per message even when it
                        // spans chunks.
                        if (requestData && header.getError() == 0 && stmt != null && stmt.weakResultSetReference != null) {
                            stmt.weakResultSetReference.get().requestFetch(stmt.connection.messageCount.getCount());
                            requestData = false;
                        }
                    }

                    highBit = header.getHighBit();
                    if (list == null) {
                        list = new BufferRO(wire, header, locale, (type==FETCH_DATA));  // (setBuffer is called if you passed in a BufferRO for wire)
                    }
                    else {
                        // Later chunks enlarge the same BufferRO so the body stays contiguous.
                        list.growBuffer(header);
                    }
                    
                    readBuffer(list);
                }

                // OOB_FETCH replies are queued so that wire keeps the message already in use. With
                // capacity 1, add throws IllegalStateException while an earlier one is still
                // queued.
                if (type == OOB_FETCH && !isForGateway)
                    messages.add(list);
                else {
                    synchronized(this) {
                        wire = list;
                    }
                }
            }

            if (isForGateway)
                return true;

            // A stream reply leaves wire alone, so its own header holds its error.
            int error = (type == BYTE_STREAM || type == OOB_FETCH) ? header.getError() : wire.Header.getError();
            // Error 0 is success. Values at or above sysioErrorBase are SYSIO return codes that
            // readHeaderSYSIO interprets, and they skip processError.
            if (error == 0 || error >= sysioErrorBase)
                return false;

            try {
                if (connection != null) {
                    error = connection.processError(error, allowError);
                }
            } catch (Exception e) {
                // A failed reply is dropped from the one-slot queue so it cannot block the next
                // add.
                if (!messages.isEmpty()) messages.remove();
                throw e;
            }
            return isForGateway;

        } catch (SocketTimeoutException e) {
            // A timeout leaves the stream open, unlike the other IOExceptions below. It must be
            // caught before IOException, its superclass.
            throw new SQLException(e.getClass().getSimpleName() + ": " + e.getMessage(), "08S01", 461);
        } catch (IOException e) {
            try {
                inputStream.close();
            } catch (IOException e2) { }
            throw new SQLException("Communication error: " + e.getClass().getSimpleName() + ": " + e.getMessage(), "08S01", 461);
        }
    }


    /**
     * Only readMessageInternal() calls this function, after checking the MessageHeader.
     * Appends the message data to Stream.RawBytes, growing it if needed, and updates
     * Stream.RawBytesPtr.
     * @return the number of bytes read.
     */
    private int readStream(MessageHeader header, Stream cstream) throws SQLException, IOException {
        int RawBytesPtr = cstream.RawBytesPtr;
        int cb;
        int MessageLength = header.getMessageLength();

        // The array grows to exactly the needed size and only the filled prefix is copied.
        // Example: pointer 100, chunk 50 and an array of 120 give a new array of 150 with 100
        // bytes kept.
        if (RawBytesPtr + MessageLength > cstream.RawBytes.length) {
            byte[] b = new byte[RawBytesPtr + MessageLength];
            if (RawBytesPtr > 0) {
                BufferUtils.copyByteArray(cstream.RawBytes, 0, b, 0, RawBytesPtr);
            }
            cstream.RawBytes = b;
        }

        cb = readBuffer(cstream.RawBytes, RawBytesPtr, MessageLength);
        RawBytesPtr += cb;
        if (logFile != null) {
            // readBuffer returns only after all MessageLength bytes are read, so the chunk starts
            // at RawBytesPtr - MessageLength.
            logFile.dump(cstream.RawBytes, RawBytesPtr - MessageLength, MessageLength, LogFileStream.LOG_RECEIVED, header.hBuffer, connection.connectionInfo.srvJobNumber, connection.device.hashCode());
        }

        cstream.RawBytesPtr = RawBytesPtr;

        return cb;
    }

    private void closeOnBadHeader(MessageHeader header) {
        // Draining happens only with logging on and not over shared memory. If closing the
        // connection fails, the input stream is closed instead, and errors are swallowed so the
        // caller's header exception is the one that surfaces.
        if (logFile != null && !connection.isUsingSharedMemory())
            logAndConsumeBadMessage(header);

        try {
            connection.close();
        } catch (Exception ex) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    private void logAndConsumeBadMessage(MessageHeader header) {
        if (header.getMessageLength() == 0) {
            logFile.dump(header, LogFileStream.LOG_RECEIVED, connection == null ? "-1" : connection.connectionInfo.srvJobNumber, connection == null ? -1 : connection.device.hashCode());
            return;
        }

        try {
            // A 1-second timeout keeps draining from blocking on a server that stops sending.
            connection.device.setSoTimeout(1000);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        // Okay, since the logFile is active and we are down this path anyway
        // let's chuck the rest of their message
        BufferRO list = new BufferRO(wire, header, locale, true);
        // Body and next header are read in turn. Any exception swaps in a fresh header, as the
        // shared-memory branch does, instead of propagating.
        while (header.getMessageLength() > 0) {
            try {
                readBuffer(list);
                if (connection.isUsingSharedMemory()) {
                    header = new MessageHeader();
                } else {
                    readBuffer(header.hBuffer, 0, 14);
                    //clear the byteList here because BufferRO.getBuffer() is set as local byte array within readBuffer(list)
                    list.clearList();
                    list.growBuffer(header);
                }
            }
            catch (Exception e)
            { //just deplete anything that is possible and wait
                header = new MessageHeader();
            }
        }
    }
    
    /**
     * Filter for gateway-specific control messages. Used in IRISGatewayContext.
     * 
     * @return result status of the message
     */
    public int readMessage() throws SQLException {
        connection.checkOutStandingFetches();

        // Any non-gateway message is rejected. Example: an error field of 0x3300 gives 0x33 - 48 =
        // 3, and the low byte is ignored.
        if (!readMessageInternal(null, -1, -1, GATEWAY, -1, false))
            throw new SQLException("Invalid message received");

        // getError() >> 8 - 48 extracts the number part of an English numeral (ASCII digit index)
        return ((wire.Header.getError()& 0xff00) >> 8) - 48;
    }

    /**
     * Filter for gateway-specific control messages.
     * 
     * Used in IRISGatewayContext.
     * 
     * @param sequenceNumber for checking the message count on the message to ensure matching
     * with server-side for synchronous communication
     */
    public int readMessage(int sequenceNumber) throws SQLException {
        connection.checkOutStandingFetches();

        // This is the reverse of readMessage(): the reply must carry sequenceNumber with statement
        // 0, and a server-initiated message is rejected.
        if (readMessageInternal(null, sequenceNumber, 0, GATEWAY, -1, false))
            throw new SQLException("Invalid message received");

        // getError() >> 8 - 48 extracts the number part of an English numeral (ASCII digit index)
        return ((wire.Header.getError()& 0xff00) >> 8) - 48;
    }

    /**
     * Returns a boolean, depending on whether the header for incoming hash and the specified hash
     * are the same value.
     */
    public boolean checkSHeader(byte[] hash, Socket sock) throws SQLException, IOException, NoSuchAlgorithmException {
        MessageHeader sheader = new MessageHeader();
        try {
            // The header is read within 5 seconds and the old timeout is put back. Any failure
            // yields false rather than an exception.
            int timeout = sock.getSoTimeout();
            sock.setSoTimeout(5000); //check within 5 secs
            readBuffer(sheader.hBuffer, 0, 14);
            sock.setSoTimeout(timeout);
        } catch (Exception e) {
            if (logFile != null) logFile.logApi(e.getMessage());
            return false;
        }

        if (logFile != null) logFile.dump(sheader, LogFileStream.LOG_RECEIVED, true);

        // Only an empty, error-free header qualifies. The hash covers its 8 bytes from offset 4.
        if (sheader.getMessageLength() != 0 || sheader.getError() != 0) return false;

        byte[] headerBytes = BufferUtils.copyByteArray(sheader.hBuffer, 4, 8);
        byte[] inHash = MessageDigest.getInstance("SHA-256").digest(headerBytes);

        if (hash.length != inHash.length) return false;

        for (int i = 0; i < hash.length; i++) {
            if (hash[i] != inHash[i]) return false;
        }

        return true;
    }

    /**
     * Main method that reads in responses from the server-side for XEPDevice stream.
     *
     * @param read_data flag that if {@code true}, includes reading the data in the wire BufferRO
     * along with the header.
     * @throws Exception if an XEPError has occurred
     */
    public final int readHeaderXEP(boolean read_data) throws SQLException, Exception {
        wire.clearList();
        readBuffer(wire.Header.hBuffer, 0, 14);
        int MessageLength = wire.Header.getMessageLength();
        int error = wire.Header.getError();

        // Errors 0 and 1 both count as success and are returned. Any other code throws after the
        // body is consumed, with the body text as the message when there is one.
        if (error == 1 || error == 0) {
            if (read_data) {
                if (MessageLength > 0) {
                    // setBuffer sizes wire from the header before readBuffer appends to it.
                    wire.setBuffer(wire.Header);
                    readBuffer(wire);
                } else {
                    if (logFile != null) {
                        logFile.dump(wire.Header, LogFileStream.LOG_RECEIVED);
                    }
                }
            } else {
                if (logFile != null) {
                    logFile.dump(wire.Header, LogFileStream.LOG_RECEIVED);
                }
            }

            return error;
        } else {
            if (MessageLength > 0) {
                wire.setBuffer(wire.Header);
                readBuffer(wire);
                throw new Exception(wire.getString());
            } else {
                if (logFile != null) {
                    logFile.dump(wire.Header, LogFileStream.LOG_RECEIVED);
                }
                throw new Exception("XEPError occured: " + error);
            }
        }
    }

    /** readHeaderXEP followed by readBytesXEP() */
    byte[] readBytesXEP() throws SQLException, Exception {
        // The body is left on the stream and then read into a fresh array of the header's length.
        readHeaderXEP(false);
        return readBytesXEP(wire.Header.getMessageLength());
    }

    /** Reads in a byte array of length {@code len} from the input stream. */
    private byte[] readBytesXEP(int len) throws SQLException, IOException {
        byte[] ba = new byte[len];
        readBuffer(ba, 0, len);

        if (logFile != null) {
            logFile.dump(ba, 0, len, LogFileStream.LOG_RECEIVED, wire.Header.hBuffer, connection.connectionInfo.srvJobNumber, connection.device.hashCode());
        }
        return ba;
    }

    /**
     * Reads messages until one with message length 0 and returns their data blocks.
     * @return a list of byte arrays
     */
    List<byte[]> readListOfByteArraysXEP() throws Exception {
        List<byte[]> byteArrays = new ArrayList<byte[]>();
        while (true) {
            readHeaderXEP(true);
            // A zero-length message ends the list and is not added.
            if (wire.Header.getMessageLength() == 0)
                break;
            byteArrays.add(wire.getBuffer());
        }
        return byteArrays;
    }


    /**
    * Setup for reading in an Array<SYSIO> type.
    * @param msgid represents the message ID of the message to wait for (e.g. the same message that
    * was sent to the server prior.
    */
    public void readHeaderSYSIO(long msgid) throws SQLException {
        List<Integer> noAllowedErrors = new ArrayList<Integer>();
        readHeaderSYSIO(msgid, noAllowedErrors);
    }

    public int readHeaderSYSIO(long msgid, List<Integer> allowedErrors) throws SQLException {
        while (true) {
            connection.checkOutStandingFetches();
            // Server-initiated messages are dispatched until the reply with this id arrives. The
            // cast keeps only the low 32 bits of msgid.
            if (!readMessageInternal(null, (int)msgid, 0, IRISNATIVE, -1, false))
                break;
            connection.getGateway().dispatchReentrancy(this, wire.Header.getError());
        }
        
        // Example: a header error of 51713 gives code 1, and 51712 gives 0.
        int sysioReturnCode = wire.Header.getError() - sysioErrorBase;
        if (sysioReturnCode != 0) {
            String errorMsg = "No error from SYSIO";
            if (wire.Header.getMessageLength() > 0) {
                ListItem it = readBodySingleNodeSYSIO();
                errorMsg = DBList.getString(it, locale);
            }
            // Code 0 always returns. A non-zero code returns only if it is listed, so the
            // one-argument form throws on all of them.
            if (!allowedErrors.contains(sysioReturnCode)) {
                throw new SQLException("Exception thrown on server (code = " + sysioReturnCode + ") : " + errorMsg);
            }
        }
        return sysioReturnCode;        
    }

    public ListItem readBodySingleNodeSYSIO() {
        // Reads the element after the current item and moves wire past it.
        ListItem it = wire.m_item.clone();
        DBList.getListElement(it.nextOffset, it);
        wire.setOffset(it.nextOffset);
        return it;
    }

    /**
     * Attempts to read all bytes sent from the server and adds a ListReader object for each
     * value to {@code listReaders}.
     * 
     * @return the number of bytes read, not counting the two-byte ending sequence
     * @throws IOException if server-side socket is closed or else client-side socket is closed.
     */
    public int readBodyManyNodesSYSIO(List<ListReader> listReaders) throws IOException {
        int lengthRead = 0; /* Bytes read from server, which contain Query Data */
        byte[] readVal = null;
        int readOffset = 0; /* The first index beyond new bytes read from server */
        int copyOffset = 0; /* Offset for the local byte array to begin the next read from*/
        int copyLength = 0; /* Total number of bytes to read for the local byte array */
        int bytesRead;      /* The number of bytes read from each read call to inputStream */
        boolean foundEndingSequence = false;
        int[] dataLengthAndOffset = { 0, 0 };
        int dataLength = 0; /* The data length of the next SYSIO object to cache */
        int dataOffset = 0; /* The offset of the data within the next SYSIO object */
        byte[] nextReadVal = null;

        while (!foundEndingSequence) {
            // A new array is taken on the first pass, when the last one is full, or once items
            // have been cached from it (copyOffset != 0). The unparsed tail is then copied to the
            // front of the new array rather than shifted within the old one, whose earlier bytes
            // the cached ListItems were built on. Otherwise reading continues after the bytes
            // already held.
            if ((copyOffset != 0) || (readVal == null) || (copyLength >= readVal.length)) {
                dataLength = dataLengthAndOffset[0];
                dataOffset = dataLengthAndOffset[1];
                // If the pending element does not fit in the held bytes, the array is sized to
                // that element plus two bytes for a possible ending sequence; otherwise it gets
                // the held bytes plus 64 KiB. Example: 10 bytes held of an element with offset 3
                // and length 500 gives 505 bytes.
                nextReadVal = new byte[(dataOffset + dataLength) > copyLength ? (dataOffset + dataLength + 2) : copyLength + 0x10000];
                if (copyLength > 0) {
                    System.arraycopy(readVal, copyOffset, nextReadVal, 0, copyLength);
                    readOffset = copyLength;  // Start the offset for the buffer at place of the copy
                } else readOffset = 0;

                readVal = nextReadVal;
            } else {
                readOffset = copyLength;
            }

            bytesRead = inputStream.read(readVal, readOffset, readVal.length - readOffset);
            if (bytesRead < 0)
                throw new IOException("Communication error:  Server closed communication device");
            if (logFile != null)
                logFile.dump(readVal, readOffset, bytesRead, LogFileStream.LOG_RECEIVED, null, connection.connectionInfo.srvJobNumber, connection.device.hashCode());
            lengthRead += bytesRead;

            copyOffset = indexBytesToCacheList(readVal, readOffset + bytesRead, listReaders, dataLengthAndOffset);
            // copyLength is the number of unconsumed bytes at copyOffset that are carried into the
            // next pass.
            copyLength = readOffset + bytesRead - copyOffset;
            foundEndingSequence = (copyOffset == -1);
        }
        return lengthRead - 2;
    }

    /**
     * Caches the list of values of SYSIO objects.
     */
    private int indexBytesToCacheList(byte[] readArr, int numBytes, List<ListReader> listReaders, int[] dataLengthAndOffset) {
        // Returns the offset of the first byte not yet turned into a ListReader, or -1 on the
        // ending sequence. This offset equals numBytes when everything was consumed.
        // dataLengthAndOffset keeps the last element header parsed, so the caller can size its
        // next array for an element that was cut off.
        int dataLength = 0;
        int dataOffset = 0;
        int readOffset = 0;

        for (readOffset = 0; (readOffset < numBytes); readOffset += (dataOffset + dataLength)) {
            // With fewer than 7 bytes left the element header may be incomplete, so these bytes
            // are carried over, unless the buffer ends in the ending sequence.
            if ((numBytes - readOffset < 7) && !isEndingSequenceSYSIO(readArr, numBytes)) {
                return readOffset;
            }

            DBList.getDataLengthAndOffset(readArr, readOffset, dataLengthAndOffset);
            dataLength = dataLengthAndOffset[0];
            dataOffset = dataLengthAndOffset[1];

            // A zero-length element whose two bytes at readOffset form the ending sequence ends
            // the body.
            if (dataLength == 0 && isEndingSequenceSYSIO(readArr, readOffset + 2)) {
                return -1; // Flag to read the ending two bytes
            }
            // An element running past the received bytes is left for the next read, and its start
            // is returned so it is carried over whole.
            if (readOffset + dataOffset + dataLength > numBytes) {
                return readOffset;
            }
            // The ListItem covers the buffer up to this element's end, with nextOffset at its
            // start.
            ListItem li = new ListItem(readArr, readOffset + dataOffset + dataLength);
            li.nextOffset = readOffset;

            ListReader listReader = new ListReader(li, locale);
            listReaders.add(listReader);
        }
        return readOffset;
    }

    private static boolean isEndingSequenceSYSIO(byte[] buffer, int endOffset) {
        // endOffset must be at least 2. The byte -1 is 0xFF.
        return ((buffer[endOffset - 2] == 0x02) && (buffer[endOffset - 1] == -1));
    }

    /**
     * Replaces the existing {@code IRISConnection} with a new {@code IRISConnection} object that gets passed in.
     */
    public void setConnection(IRISConnection conn) {
        connection = conn;
    }

    // If the inbound currentHeader is an initiation Header, return as true, else false
    public boolean isHeaderInitiatedFromIRIS(MessageHeader currentHeader, int type) {
        // Even counts are taken as server-initiated, except that outside GATEWAY a count of zero
        // or below is checked like an odd one. Java's % keeps the sign, so -1 % 2 is -1 and counts
        // as odd. Example: count 4 returns true for any type, count 3 with GATEWAY returns true
        // only with no data and a zero function code, and count 0 outside GATEWAY needs no data,
        // statement 0 and one of the two function codes below.
        int data_length = currentHeader.getMessageLength();
        int message_id = currentHeader.getCount();
        int statement_id = currentHeader.getStatementID();

        // First check if this from IRIS
        if ((type != GATEWAY && message_id <= 0) || message_id % 2 != 0)
        {
            int function_code = currentHeader.getError();
            if (type == GATEWAY && data_length == 0 && function_code == 0) {
                return true;
            } else if (data_length == 0 && message_id == 0 && statement_id == 0 && (function_code == 20825 || function_code == 13401)) {
                //20825=0x5159, 13401=0x3459
                return true;
            } else {
                return false;
            }
        }
        return true;
    }
}
