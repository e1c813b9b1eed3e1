package com.cyvodex.jdbc;

import com.cyvodex.util.ListUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * @suppress 
 * 
 * Output buffer for protocol communication with the server.
 */

public class BufferWrite extends ListWriter {
    /**
     *  The maximum size of how much we read from stream at one time
     */
    private static final int STREAM_BUF_SIZE = 32768;
    private static final int maxBufferSize = 65536;
    /**
     * Approximate initial size of the internal m_aData
     */ 
    private static int CHUNKSIZE = 256;
    private int maxFieldSize = 0;
    /**
     * The first 14 bytes of every buffer hold the message header, so capacity is the requested
     * size plus 14 and writing starts at offset 14.
     */
    public BufferWrite(String locale) {
        super(CHUNKSIZE + 14, locale);
        clearList();
    }

    BufferWrite(ConnectionInformation info) {
        super(CHUNKSIZE + 14, info);
        clearList();
        setConnectionInfo(info);
    }
    
    /**
     * Unlike the other constructors, this one does not call clearList.
     */
    public BufferWrite(int nLen, String locale) {
        super(nLen + 14,locale);
    }
    
    @Override
    public void clearList(){
        // Both the write and the last-read offsets restart just past the 14-byte header, and the
        // header bytes are left as they are.
        m_iOffset = 14;
        m_lastReadOffset = 14;
    }
    /**
     * The Unicode flag set here later decides whether stream writes pass a locale and how much
     * room writeReader reserves per character.
     */
    public void setConnectionInfo(ConnectionInformation info) {
        setLocale(info.serverLocale);
        setCompactDoubleEnabled(info.compactDoubleEnabled);
        m_isUnicodeServer = info.isUnicodeServer;
    }
    
    /**
     * Write data. The data has to be already encoded in list.
     * @param out stream to write to
     * @param count number of records to write
     * @param logFile debug log, may be null
     * @throws IOException
     */
    void dumpData(OutputStream out, int count, LogFileStream logFile, String jobID, int deviceID) throws IOException {
        // Sends everything written so far, header included.
        dumpData(out, count, m_iOffset, logFile, jobID, deviceID);
    }
    
    /**
     * Write data. The data has to be already encoded in list.
     * @param out stream to write to
     * @param count number of records to write
     * @param length number of bytes to write, header included
     * @param logFile debug log, may be null
     * @throws IOException
     */
    void dumpData(OutputStream out, int count, int length, LogFileStream logFile, String jobID, int deviceID) throws IOException {
        // length counts the header, but the length field inside the header counts only the body: a
        // 14-byte header plus 100 bytes of data gives length 114 and a stored length of 100.
        MessageHeader.setCount(m_aData, count);
        MessageHeader.setMessageLength(m_aData, length - 14);
        out.write(m_aData, 0, length);
        out.flush();
        // The log copy is made only after the bytes have been written and flushed.
        if (logFile != null) {
            logFile.dump(m_aData, 0, length, LogFileStream.LOG_SENT, null, jobID, deviceID);
        }
    }

    
    
    /**
     * Write message header
     * @param statementID statement ID
     * @param type message type
     */
    public void writeHeader(int statementID, byte[] type) {
        // Only the statement ID and type are set here, and count and length are filled in by
        // dumpData. The offset goes back to just past the header, which drops any body written
        // before.
        MessageHeader.setStatementID(m_aData, statementID);
        MessageHeader.setMsgType(m_aData, type);
        m_iOffset = 14;
    }

    public void writeHeader(byte[] type) {
        writeHeader(0, type);
    }
    
    /**
     * Write a raw 2-byte int to the buffer
     * @param data int to write
     */
    void set2ByteInt(int data) {
        // Writes the value as bare bytes, not as a list item.
        stuffRawInt(m_iOffset, data, 2);
        m_iOffset += 2;
    }
    
    /**
     * Write raw data to a buffer
     * @param data raw data
     */
    void setRawBytes(byte[] data) {
        checkBufferSize(data.length + 14);
        // The bytes always land right after the header, whatever the current offset is.
        System.arraycopy(data, 0, m_aData, 14, data.length);
        m_iOffset += data.length + 14;
    }

    /**
     * Writes value number cnt of the parameter. When fixed, the column must allow nulls, truncate
     * comes from the parameter, and validation errors are rethrown with the parameter name.
     * Otherwise truncate mode 2 is used, and a value that fails validation is written with
     * setObject instead.
     */
    void setParameter (Parameter par, int cnt,  boolean fixed) throws SQLException {
        Object value = null;
        try {
            value = par.values.get(cnt);
            if (value == null) {
                if (fixed) {
                    // A null for a non-nullable column is rejected here with SQLCODE -108, before
                    // anything is written.
                    if (par.nullable == 0) {
                        throw new SQLValidationException("[SQLCODE: <-108>:<Required field missing; INSERT or UPDATE not allowed>]\n", "is required", 108);
                    }
                    else {
                        setFINull();
                    }
                }
                else {
                    setNull();
                }
                return;
            }
            switch (par.type) {
                case Types.TIMESTAMP:
                    // par.extras is either empty or holds one extra per value, indexed by cnt
                    // just like par.values.
                    setTimestamp(value, par.extras.size() == 0 ? null : (Calendar)par.extras.get(cnt),
                            (Timestamp)par.minVal, (Timestamp)par.maxVal,
                            (fixed ?  par.truncate : 2));
                    break;
                case 1093:
                    setPosix(value, par.extras.size() == 0 ? null : (Calendar)par.extras.get(cnt),
                            (Long)par.minVal, (Long)par.maxVal, 
                             (fixed ?  par.truncate : 2));
                    break;
                // Non-fixed dates keep the java.sql form; fixed ones fall through to the 1091
                // case.
                case Types.DATE:
                    if (!fixed) {
                        setOldTemporalParameter(value, null);
                        break;
                    }
                    // fixed input is written in horolog form
                case 1091:
                    // Dates get no Calendar here, even when par.extras holds one.
                    setDateH(value,  null,
                            (Long)par.minVal, (Long)par.maxVal);
                    break;
                case Types.TIME:
                    // Non-fixed times keep the java.sql form with their Calendar; fixed ones fall
                    // through to the 1092 case.
                    if (!fixed) {
                        setOldTemporalParameter(value, par.extras.size() == 0 ? null : (Calendar)par.extras.get(cnt));
                        break;
                    }
                    // fixed input is written in horolog form
                case 1092:
                    setTimeH(value, par.extras.size() == 0 ? null : (Calendar)par.extras.get(cnt),
                        (BigDecimal)par.minVal, (BigDecimal)par.maxVal, par.scale);
                    break;
                case Types.VARBINARY:
                    setBinary(value, par.precision, (fixed ?  par.truncate : 2));
                    break;
                case Types.CHAR:
                case Types.NCHAR:
                case Types.VARCHAR:
                case Types.NVARCHAR:
                    setString(value, par.precision, (Long)par.minVal, (fixed ? par.truncate : 2));
                    break;
                case Types.NUMERIC:
                case Types.REAL:
                    // For these types an entry of par.extras is an Integer, not a Calendar.
                    setBigDecimal(value, (par.extras.size()==0 ? null : (Integer)par.extras.get(cnt)), 
                            (BigDecimal)par.minVal, (BigDecimal)par.maxVal, par.scale);
                    break;   
                case Types.BIT:
                    setBit(value);
                    break;
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR:
                    setObject(value);
                    break;
                case Types.BIGINT:
                    setLong (value, (Long)par.minVal, (Long)par.maxVal);
                    break;
                case Types.INTEGER:
                    setInt(value, (Long)par.minVal, (Long)par.maxVal);
                    break;
                case Types.TINYINT:
                    setByte(value, (Long)par.minVal, (Long)par.maxVal);
                    break;
                case Types.SMALLINT:
                    setShort(value, (Long)par.minVal, (Long)par.maxVal);
                    break;
                case Types.FLOAT:
                case Types.DOUBLE:
                    setDouble(value, (Double) par.minVal, (Double) par.maxVal);
                    break;
                case -11:
                    setGUID(value);
                    break;
                default:
                    throw new SQLException(("Unsupported parameter Type: " + par.type));
            }
        }
        catch (SQLValidationException ex) {
            // Only fixed parameters fail here; for the others the value goes through setObject in
            // whatever form it has.
            if (fixed) {
                ex.parName = par.name;
                throw ex;
            }
            setObject(value);
        }
    }

    /**
     * Method sets a default parameter.
     * @param value Parameter value
     * @param paramType parameter type
     */
    void setDefaultParameter(Object value, int paramType) throws SQLException {
        // A date cannot go to a time column (17004). A Timestamp can go to either, cut to a Date
        // or Time from its epoch milliseconds.
        if (value instanceof java.sql.Date) {
            if (1091 == paramType) {
                setH((java.sql.Date)value);
            }
            else if (1093 == paramType) {
                setPosix((java.sql.Date)value);
            }
            else if (Types.TIME == paramType ||
                     1092 == paramType) {
                throw new SQLException("Invalid column type", "17004",
                        17004);
            }
            else {
                set((java.sql.Date)value);
            }
        }
        else if (value instanceof Time) {
            // A Time cannot go to a date column either, with the same 17004 error.
            if (1092 == paramType) {
                setH((Time)value);
            }
            else if (1093 == paramType) {
                setPosix((Time)value);
            }
            else if (Types.DATE == paramType ||
                     1091 == paramType) {
                throw new SQLException("Invalid column type", "17004",
                        17004);
            }
            else {
                set((Time)value);
            }
        }
        else if (value instanceof Timestamp) {
            if (1093 == paramType) {
                setPosix((Timestamp)value);
            }
            else if (1091 == paramType) {
                setH(new java.sql.Date(((Timestamp)value).getTime()));
            }
            else if (1092 == paramType) {
                setH(new Time (((Timestamp)value).getTime()));
            }
            else {
                set((Timestamp)value);
            }
        }
        else if (value instanceof String) {
            // Try to convert the string to date or time
            try {
                // Any exception from parsing or writing below, of any type, falls back to sending
                // the text as a plain string.
                if (1091 == paramType ) {
                    // try to parse the date (may throw an exception)
                    TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
                    java.util.Date uDate = dateFormat.parse((String)value);
                    java.sql.Date date = new java.sql.Date(uDate.getTime());
                    setH(date);
                }
                else if (1092 == paramType) {
                    TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("HH:mm:ss");
                    java.util.Date uDate = dateFormat.parse((String)value);
                    java.sql.Time time = new java.sql.Time(uDate.getTime());
                    // Digits after the first '.' are passed separately as the fraction, so
                    // "10:20:30.25" gives fraction "25".
                    int iFraction = ((String)value).indexOf('.');
                    if (iFraction > 0) {
                        setH(time, ((String)value).substring(iFraction + 1), null);
                    }
                    else {
                        setH(time);
                    }
                }
                else if (1093 == paramType) {
                    // getRawOffset leaves out daylight saving, so the zone's standard offset is
                    // used all year.
                    Timestamp ts = ValidateNFormat.parseTimestampStringToTimestamp((String)value,
                            TimeZone.getDefault().getRawOffset(), null, false);
                    setPosix(ts);
                }
                else { 
                    setObject(value);
                }
                
            }
            catch (Exception e) {
                set((String)value);
            }
        }
        else {
            setObject(value);
        }
    }

    
     /**
      * Writes a temporal value in its java.sql form, converting java.time values first. extra is a
      * Calendar for temporal values; for any other value it must be an Integer scale, or S1003 is
      * thrown.
      */
     public void setOldTemporalParameter(Object value, Object extra) throws SQLException {
        if (value == null) {
            setNull();
        }
        else if (value instanceof java.sql.Date) {
            set((java.sql.Date)value, (Calendar) extra);
        }
        else if (value instanceof Time) {
            set((Time)value, (Calendar)extra);
        }
        else if (value instanceof Timestamp) {
            set((Timestamp)value, (Calendar)extra);
        }
        else if (value instanceof LocalDate) {
            set(java.sql.Date.valueOf((LocalDate)value), (Calendar)extra);
        }
        else if (value instanceof LocalTime) {
            set(java.sql.Time.valueOf((LocalTime) value), (Calendar)extra);            
        }
        else if (value instanceof LocalDateTime) {
            set(java.sql.Timestamp.valueOf((LocalDateTime) value), (Calendar)extra);
        }
        else {
            // The number is truncated toward zero to the scale: 12.789 at scale 2 becomes 12.78,
            // and -1.239 becomes -1.23.
            if (extra instanceof Integer) {
                if (value instanceof Number) {
                    set(new BigDecimal(value.toString()).setScale(((Integer)extra).intValue(), 
                            java.math.RoundingMode.DOWN));
                }
                else if (value instanceof String) {
                    set(new BigDecimal(value.toString()).setScale(((Integer)extra).intValue(), 
                            java.math.RoundingMode.DOWN));
                }
                else {
                    throw new SQLException("Type out of range", "S1003");
                }
            }
            else {
                throw new SQLException("Type out of range " + value.getClass().getName() + " " 
                        + (extra == null ? "null" : extra.getClass().getName()), "S1003");
            }
        }
    }

    /**
     * Write an sql text to a buffer, split into chunks when it is long.
     * @param sqlText SQL text to write
     */
    public void setSQLText(String sqlText) throws SQLException {
    	// The text is cut into pieces of at most 31904 chars and written as a count followed by
    	// the pieces; 70000 chars give 3 pieces of 31904, 31904 and 6192.
    	int chunksize = 31904;
        int len = sqlText.length();
        // Empty text is written as one empty string, with no count before it.
        if (len == 0) {
            set(sqlText);
            return;
        }
        int bindex = 0;
        int chunknum = len%chunksize != 0 ? len/chunksize + 1 : len/chunksize;
        set(chunknum);
        for (int i = 1; i <= chunknum; i++) {
            int eindex = bindex + chunksize;       
            eindex = eindex > len ? len : eindex;
            set(sqlText.substring(bindex, eindex));
            bindex = eindex;
        }
    }   

    /**
     * @suppress
     * Method sets max size of the data transferring from stream.
     * @param max max size 
     */
    void setMaxFieldSize(int max) {
        maxFieldSize = max;
    }
    
    /**
     * @suppress
     * Method returns max size of the data transferring from stream
     * @return max data size 
     */
    int getMaxFieldSize() {
        return maxFieldSize;
    }
    
    /**
     * Write batch count to position lower than current
     * @param count - batch count
     */
    void writeBatchCount (int count) {
        if (count == -1) m_iOffset += 4;  //Move offset to place it to the end if no one wrote anything.
        // The count always goes into the 4 bytes right after the header, behind the current
        // offset, so those bytes must be set aside before the batch is written.
        stuffRawInt(14, count, 4);        
    }
    
    int getBufferOffset() { return m_iOffset; }
    void setBufferOffset(int offset) { m_iOffset = offset; }
    void reserveHeader() {
        // The buffer only grows when the offset is below the header size. All 14 header bytes are
        // then zeroed and writing restarts after them.
        if (m_iOffset < 14) checkBufferSize(14);
        // Clear the header bytes
        m_aData[0] = 0; m_aData[1] = 0; m_aData[2] = 0; m_aData[3] = 0;
        m_aData[4] = 0; m_aData[5] = 0; m_aData[6] = 0; m_aData[7] = 0;
        m_aData[8] = 0; m_aData[9] = 0; m_aData[10] = 0; m_aData[11] = 0;
        m_aData[12] = 0; m_aData[13] = 0;
        m_iOffset = 14;
    }
    
    /**
     * Reset the write offset to just past the message header.
     */
    public void resetHeader() {
        m_iOffset = 14;
    }
   
    /**
     * Write continuation header with partialID == statementID
     * @param statementID partial message ID
     * @param type Message type
     * @param setContinuation - also set continuation bit
     */
    void writeContinuationHeader(int statementID, byte[] type, boolean setContinuation) {
        // The length covers the body written so far. Setting the top bit of the ID marks a
        // continuation, so ID 5 becomes 0x80000005.
        MessageHeader.setMessageLength(m_aData, m_iOffset-14);
        //Write header: statementID is actually a partial message ID
        if (setContinuation)
            MessageHeader.setStatementID(m_aData, statementID | 0x80000000);
        else
            MessageHeader.setStatementID(m_aData, statementID);
        MessageHeader.setMsgType(m_aData, type);
    }
    /**
     * Copies up to len units from in into data at offset and returns the bytes written. When
     * lengthOffset is 0 or more, the count of input units consumed is stored there as a 4-byte
     * int: bytes for type 1, source characters for type 0. For type 0 this count can be smaller
     * than the bytes written after encoding.
     */
    public static int writeStream(InputStream in, int streamType, int sqlType, 
            byte[] data, int len, int offset, int lengthOffset, String serverLocale) throws IOException {
        int bytesWritten = 0;
        int charsRead = 0;

        switch (streamType) {
            case 0:
                {
                 /*  Character stream: each byte read is converted to UTF-8
                  *  (or to the server locale) before it is written.
                  */
                    byte[] buffer = new byte[STREAM_BUF_SIZE];
                    // One byte at the end of data is kept free.
                    int maxlen = data.length - offset -1;
                    while (len > charsRead) {
                       int bytesRead = (len - charsRead > STREAM_BUF_SIZE ? STREAM_BUF_SIZE : len-charsRead);
                       bytesRead = in.read(buffer, 0, bytesRead);
                       if (bytesRead == -1) {
                           break;
                       }
                       boolean resizeRequired = false;
                       for (int i=0; i< bytesRead; i++) {
                           int utf8bytes = ListUtil.getUTF8FromAscii(buffer, i, data, offset+bytesWritten, maxlen-bytesWritten, serverLocale);
                           // A 0 return means the encoded character does not fit. Reading stops,
                           // and the stored count covers only the characters already converted.
                           if (utf8bytes == 0) {
                               resizeRequired = true;
                               break;
                           }
                           charsRead++;
                           bytesWritten += utf8bytes;
                       }
                       if (resizeRequired) {
                           break;
                       }
                    }
                    break;                
                }
            case 1:
                // The caller must have made room for len bytes at offset; reading goes on until
                // len bytes or end of stream.
                while (len > bytesWritten) {
                   int bytes = in.read(data, offset + bytesWritten, len - bytesWritten);
                   if (bytes == -1) {
                       break;
                   }
                   bytesWritten += bytes;
                }
                charsRead = bytesWritten;
               break;
            default:
                throw new IOException("Unsupported Stream type: " + streamType);
        }
        if (lengthOffset >= 0) {
            DBList.stuffRawInt(data, lengthOffset, charsRead, 4);
        }
        return bytesWritten;
    }
   
    public void writeInputStream (InputStream in, int len, int streamType, int sqlType) throws SQLException 
    {
        try {
            // The 4-byte length field sits at the original offset, and the data starts right after
            // it.
            int originalOffset = m_iOffset;
            // Make room for the incoming data; character streams may grow when encoded.
            int needed = (streamType == 0  ? len * 2 : len);
            checkBufferSize(needed);
            String locale = m_isUnicodeServer ? null : getLocale();
            // Skip the length field; writeStream fills it in.
            m_iOffset += 4;
            int bytes = writeStream(in, streamType, sqlType, m_aData, len, m_iOffset, originalOffset, locale);
            m_iOffset += bytes;
        }
        catch (IOException e) {
            throw new SQLException ("Error writing stream: " + e.getMessage());
        }
    }    
    
    /*
     * Method writes the content of the Reader (Unicode text stream) to the buffer
     * @param len number of characters to read
     */
    void writeReader(Reader reader, int len) throws SQLException
    {
        int startOffset = m_iOffset;
        m_iOffset += 4; // Skip where the length should go
        try {
            char[] buffer = new char[STREAM_BUF_SIZE];
            int chars = 0;
            // Reserves 3 bytes per char for a Unicode server and 2 otherwise; if a char still does
            // not fit, S1000 is thrown. For example, 1000 chars reserve 3000 or 2000 bytes.
            int needed = (m_isUnicodeServer ? (len * 3) : len * 2);
            checkBufferSize(needed);
            while (len > 0){
                int charsread = (len > STREAM_BUF_SIZE ? STREAM_BUF_SIZE : len);
                charsread = reader.read(buffer, 0, charsread);
                if (charsread == -1){
                    break;
                }
                // The length field gets the number of chars actually read, not bytes, and this is
                // less than len when the reader ends early.
                chars += charsread;
                len -= charsread;
                for (int i=0; i< charsread; i++) {
                    int written = ListUtil.getUTFBytes(buffer[i], m_aData, m_iOffset, m_aData.length - m_iOffset);
                    m_iOffset += written;
                    if (written <= 0) {
                        throw new SQLException("Buffer length is not enough", "S1000"); 
                    }
                }
            }
            // Patch up length
            DBList.stuffRawInt(m_aData, startOffset, chars, 4);

        }
        catch (IOException e) {
            throw new SQLException ("Error writing stream: " + e.getMessage());
        }
    }
    
    @Override
    public String toString() {
        byte[] buffer = new byte[m_iOffset-14];
        System.arraycopy(m_aData, 14, buffer, 0, m_iOffset-14);
        return "Header +" + DBList.toString(m_aData, m_iOffset, null);
    }
    
    public void writeHeaderSYSIO(int statementID, long type) {
        // The type is offset by 0xC240 and sent as a little-endian 2-byte value, so type 1 gives
        // 0xC241, sent as bytes 0x41 0xC2. Sums past 0xFFFF lose their upper bits in the cast to
        // short.
        ByteBuffer shiftedType =  ByteBuffer.allocate(2);
        shiftedType.order(ByteOrder.LITTLE_ENDIAN);
        shiftedType.putShort((short)(type + 0xC240));
        writeHeader(statementID, shiftedType.array());
    }

    public void writeHeaderSYSIO(long type) {
        writeHeaderSYSIO(0, type);
    }

}
