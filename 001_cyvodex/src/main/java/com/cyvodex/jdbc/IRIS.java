package com.cyvodex.jdbc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

// use opcode 448 for xepSSND

public class IRIS {
	
	private IRISConnection connection;
	private InStream iris_inMessage;
	private OutStream iris_outMessage;
	private InStream Y9_inMessage;
	private OutStream Y9_outMessage;

	  private static final long SYSIO_STOP = 0L, GET_NODE = 1L, SET_NODE = 2L, KILL_NODE = 3L, ORDER = 5L, INCREMENT = 6L,
		      VALUE_FUNCTION = 8L, DATA = 9L, GET_SUBNODES =10L, VALUE_CLASSMETHOD = 11L, VOID_CLASSMETHOD = 12L, LOCK = 14L, UNLOCK = 15L,
		      UNLOCK_ALL = 16L, TSTART = 17L, TCOMMIT = 18L, TROLLBACK = 19L, TROLLBACK_ONE = 20L, GET_TLEVEL = 21L, VOID_PROCEDURE = 26L,
		      VALUE_METHOD = 27L, VOID_METHOD = 28L, GET_PROPERTY = 29L, SET_PROPERTY = 30L;

	  private static final int FLAG_EMPTY = 0, FLAG_VALUE = 1, FLAG_SUBSCRIPT = 2, FLAG_REVERSE = 4;

	  private static final int ERROR_UNDEFINED = 1009;

	    private static final byte EXT_TYPE_OBJECT = 0;
	    private static final byte EXT_TYPE_BYTES = 1;
	    private static final byte EXT_TYPE_SHORT = 2;
	    private static final byte EXT_TYPE_INT = 3;
	    private static final byte EXT_TYPE_LONG = 4;
	    private static final byte EXT_TYPE_SINGLE = 5;
	    private static final byte EXT_TYPE_DOUBLE = 6;
	    private static final byte EXT_TYPE_BOOL = 7;
	    private static final byte EXT_TYPE_DECIMAL = 8;
	    private static final byte EXT_TYPE_STR = 9;
	    private static final byte EXT_TYPE_VOID = 10;
	    private static final byte EXT_TYPE_FLOAT = 11;
	    

	    public String xepGlobalName;
	    public int xepIndexOpt;
	    private BufferWrite xepBuffer;
	    long xepElapsedTime;
	    
	    private IRIS( final IRISConnection conn) {
	        this.connection = conn;

	        try {
	            this.iris_inMessage = new InStream( this.connection);
	            this.iris_outMessage = new OutStream( this.connection);
	            this.Y9_inMessage = new InStream( this.connection);
	            this.Y9_outMessage = new OutStream( this.connection);
	        }
	        catch ( final Exception e) {
	        }
	    }

	    public static IRIS createIRIS( final IRISConnection conn) throws SQLException {
	        if ( null == conn) {
	            throw new RuntimeException( "Can not create IRIS from NULL Connection");
	        }
	        return new IRIS( conn);
	    }

	    public final void close() throws Exception {
	    }

	    private int sendRequest() throws IOException, SQLException {
	        final int messageCount = this.connection.messageCount.getCount();
	        this.iris_outMessage.send( messageCount);
	        return messageCount;
	    }

	    public static final String getAPIVersion() {
	        return "1.0.0";
	    }

	    public final String getServerVersion() {
	        return classMethodString( "%SYSTEM.Version", "GetVersion");
	    }

	    private Object genericGet( final byte returnType, final String globalName, final Object ... subscripts) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( GET_NODE);
	                setGlobalReference( globalName, subscripts);
	                writeToLog( " <<Sending genericGet (opcode GET_NODE) request : " + globalName + ">>");
	                final int msgid = sendRequest();
	                List<Integer> allowUndefinedError = new ArrayList<Integer>();
	                allowUndefinedError.add(ERROR_UNDEFINED);
	                int errCode = this.iris_inMessage.readHeaderSYSIO(msgid, allowUndefinedError);
	                Object returnValue = null;
	                if (errCode == 0) { 
	                ListItem listitem = this.iris_inMessage.readBodySingleNodeSYSIO();
	                switch ( returnType) {
	                case EXT_TYPE_OBJECT:
	                    returnValue = decodeObject( listitem);
	                    break;
	                case EXT_TYPE_BYTES:
	                    returnValue = ( listitem.isNull ? new byte[0] : DBList.getByteArray( listitem));
	                    break;
	                case EXT_TYPE_SHORT:
	                    returnValue = ( listitem.isNull ? (short)0 : DBList.getShort( listitem));
	                    break;
	                case EXT_TYPE_INT:
	                    returnValue = ( listitem.isNull ? 0 : DBList.getInt( listitem));
	                    break;
	                case EXT_TYPE_LONG:
	                    returnValue = ( listitem.isNull ? (long)0 : DBList.getLong( listitem));
	                    break;
	                case EXT_TYPE_DOUBLE:
	                    returnValue = ( listitem.isNull ? (double)0 : DBList.getDouble( listitem));
	                    break;
	                case EXT_TYPE_BOOL:
	                    returnValue = ( listitem.isNull ? false : DBList.getBoolean( listitem));
	                    break;
	                case EXT_TYPE_DECIMAL:
	                    returnValue = ( listitem.isNull ? BigDecimal.ZERO : DBList.getBigDecimal( listitem));
	                    break;
	                case EXT_TYPE_STR:
	                    if ( listitem.isNull) {
	                    	returnValue = "";
	                    } else if ( listitem.type == 1 && listitem.dataLength == 1 && listitem.buffer[ listitem.dataOffset] == 0) {
	                    	returnValue = "\u0000";
	                    } else {
	                    	returnValue = DBList.getString  ( listitem, this.connection.getServerLocale());
	                    }
	                    break;
	                case EXT_TYPE_FLOAT:
	                    returnValue = ( listitem.isNull ? (float)0 : DBList.getFloat( listitem));
	                    break;
	                default:
	                    throw new RuntimeException( "Invalid returnType for genericGet");
	                }
	                }
	                return returnValue;
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final Boolean getBoolean( final String globalName, final Object ... subscripts) {
	        return (Boolean)genericGet( EXT_TYPE_BOOL, globalName, subscripts);
	    }

	    public final byte[] getBytes( final String globalName, final Object ... subscripts) {
	        return (byte[])genericGet( EXT_TYPE_BYTES, globalName, subscripts);
	    }

	    public final Integer getInteger( final String globalName, final Object ... subscripts) {
	        return (Integer)genericGet( EXT_TYPE_INT, globalName, subscripts);
	    }

	    public final Short getShort( final String globalName, final Object ... subscripts) {
	        return (Short)genericGet( EXT_TYPE_SHORT, globalName, subscripts);
	    }

	    public final Long getLong( final String globalName, final Object ... subscripts) {
	        return (Long)genericGet( EXT_TYPE_LONG, globalName, subscripts);
	    }

	    public final BigDecimal getBigDecimal( final String globalName, final Object ... subscripts) {
	        return (BigDecimal)genericGet( EXT_TYPE_DECIMAL, globalName, subscripts);
	    }

	    public final Object getObject( final String globalName, final Object ... subscripts) {
	        return genericGet( EXT_TYPE_OBJECT, globalName, subscripts);
	    }

	    public IRISList getIRISList( final String globalName, final Object ... subscripts) {
	        final byte[] bytes = (byte[])genericGet( EXT_TYPE_BYTES, globalName, subscripts);
	        if ( null == bytes) {
	            return null;
	        }
	        return new IRISList( bytes, bytes.length, this.connection.connectionInfo.serverLocale, this.connection.connectionInfo.compactDoubleEnabled);
	    }

	    final Object decodeObject( final ListItem it) throws SQLException {
	        Object v = null;
	        if ( it.isNull) {
	            if ( -1 == it.type) {
	                v = null;
	            }
	            else {
	                v = new byte[0];
	            }
	        }
	        else if ( it.type == 1) {
	            if ( it.dataLength == 1 && it.buffer[ it.dataOffset] == 0) {
	                v = new byte[1];
	            }
	            else {
	                v = ( Object)DBList.getByteArray( it);
	            }
	        }
	        else {
	            v = DBList.getObject( it, this.connection.getServerLocale(), false);
	        }
	        return v;
	    }

	    public final String getString( final String globalName, final Object ... subscripts) {
	        return (String)genericGet( EXT_TYPE_STR, globalName, subscripts);
	    }

	    public final Float getFloat( final String globalName, final Object ... subscripts) {
	        return (Float)genericGet( EXT_TYPE_FLOAT, globalName, subscripts);
	    }

	    public final Double getDouble( final String globalName, final Object ... subscripts) {
	        return (Double)genericGet( EXT_TYPE_DOUBLE, globalName, subscripts);
	    }

	    public final Timestamp getTimestamp( final String globalName, final Object ... subscripts) {
	        final String str = getString( globalName, subscripts);
	        return ( (null == str || str.length() == 0) ? null : Timestamp.valueOf( str));
	    }

	    public final Time getTime( final String globalName, final Object ... subscripts) {
	        final String str = getString( globalName, subscripts);
	        return ( (null == str || str.length() == 0) ? null : Time.valueOf( str));
	    }

	    public final Date getDate( final String globalName, final Object ... subscripts) {
	        final String str = getString( globalName, subscripts);
	        return ( (null == str || str.length() == 0) ? null : Date.valueOf( str));
	    }

	    public final InputStream getInputStream( final String globalName, final Object ... subscripts) {
	        final byte[] byteArray = getBytes( globalName, subscripts);
	        if ( byteArray == null) {
	            return null;
	        }
	        return new ByteArrayInputStream( byteArray);
	    }

	    public final Reader getReader( final String globalName, final Object ... subscripts) {
	        final String strVal = getString( globalName, subscripts);
	        if ( strVal == null) {
	            return null;
	        }
	        return new CharArrayReader( strVal.toCharArray());
	    }

	    private void genericSet( final Object value, final String globalName, final Object ... subscripts) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( SET_NODE);
	                setGlobalReference( globalName, subscripts);
	                if ( null == value) {
	                    this.iris_outMessage.wire.setNull();
	                }
	                else if ( value instanceof byte[]) {
	                    this.iris_outMessage.wire.set( (byte[])value);
	                }
	                else if ( value instanceof Short) {
	                    this.iris_outMessage.wire.set( (Short)value);
	                }
	                else if ( value instanceof Integer) {
	                    this.iris_outMessage.wire.set( (Integer)value);
	                }
	                else if ( value instanceof Long) {
	                    this.iris_outMessage.wire.set( (Long)value);
	                }
	                else if ( value instanceof Float) {
	                    this.iris_outMessage.wire.set( (Float)value);
	                }
	                else if ( value instanceof Double) {
	                    this.iris_outMessage.wire.set( (Double)value);
	                }
	                else if ( value instanceof Boolean) {
	                    this.iris_outMessage.wire.set( (Boolean)value);
	                }
	                else if ( value instanceof String) {
	                    this.iris_outMessage.wire.set( (String)value);
	                }
	                else if ( value instanceof BigDecimal) {
	                    this.iris_outMessage.wire.set( (BigDecimal)value);
	                }
	                else {
	                    if ( value instanceof IRISList) {
	                        this.iris_outMessage.wire.set( ( (IRISList)value).getBuffer(), ( (IRISList)value).size());
	                    }
	                    else {
	                        throw new RuntimeException( "Invalid value type for generiSGet");
	                    }
	                }
	                writeToLog( " <<Sending genericSet (opcode SET_NODE) request>>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void set( final Integer value, final String globalName, final Object ... subscripts) {
	        genericSet( value, globalName, subscripts);
	    }

	    public final void set( final Boolean value, final String globalName, final Object ... subscripts) {
	        genericSet( value, globalName, subscripts);
	    }

	    public final void set( final Short value, final String globalName, final Object ... subscripts) {
	        genericSet( value, globalName, subscripts);
	    }

	    public final void set( final Long value, final String globalName, final Object ... subscripts) {
	        genericSet( value, globalName, subscripts);
	    }

	    public final void set( final Double value, final String globalName, final Object ... subscripts) {
	        genericSet( value, globalName, subscripts);
	    }

	    public final void set( final Float value, final String globalName, final Object ... subscripts) {
	        genericSet( value, globalName, subscripts);
	    }

	    public final void set( final Date value, final String globalName, final Object ... subscripts) {
	        if ( null == value) {
	            set( (String)null, globalName, subscripts);
	        }
	        else {
	            set( value.toString(), globalName, subscripts);
	        }
	    }

	    public final void set( final Time value, final String globalName, final Object ... subscripts) {
	        if ( null == value) {
	            set( (String)null, globalName, subscripts);
	        }
	        else {
	            set( value.toString(), globalName, subscripts);
	        }
	    }

	    public final void set( final Timestamp value, final String globalName, final Object ... subscripts) {
	        if ( null == value) {
	            set( (String)null, globalName, subscripts);
	        }
	        else {
	            set( value.toString(), globalName, subscripts);
	        }
	    }

	    public final void set( String value, final String globalName, final Object ... subscripts) {
	        if ( null != value && value.length() == 0) {
	            value = null;
	        }
	        genericSet( (Object)value, globalName, subscripts);
	    }

	    public final void set( byte[] value, final String globalName, final Object ... subscripts) {
	        if ( null != value && value.length == 0) {
	            value = null;
	        }
	        genericSet( (Object)value, globalName, subscripts);
	    }

	    public final void set( final InputStream value, final String globalName, final Object ... subscripts) {
	        try {
	            final byte[] byteArr = convertInputStreamToByteArray( value);
	            set( byteArr, globalName, subscripts);
	        }
	        catch ( final IOException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    static byte[] convertInputStreamToByteArray( final InputStream stream) throws IOException {
	        if ( stream == null) {
	            return null;
	        }
	        final ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
	        int lengthRead;
	        while ( true) {
	            final byte[] byteArray = new byte[ 65536];
	            lengthRead = stream.read( byteArray);
	            if ( lengthRead <= 0) {
	                break;
	            }
	            byteArrayStream.write( byteArray, 0, lengthRead);
	        }
	        return byteArrayStream.toByteArray();
	    }

	    public final void set( final Reader value, final String globalName, final Object ... subscripts) {
	        try {
	            final String string = convertReaderToString( value);
	            set( string, globalName, subscripts);
	        }
	        catch ( final IOException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    static String convertReaderToString( final Reader reader) throws IOException {
	        if ( reader == null) {
	            return null;
	        }
	        final CharArrayWriter charArrayStream = new CharArrayWriter();
	        int lengthRead;
	        while ( true) {
	            final char[] charArray = new char[ 65536];
	            lengthRead = reader.read( charArray);
	            if ( lengthRead <= 0) {
	                break;
	            }
	            charArrayStream.write( charArray, 0, lengthRead);
	        }
	        return charArrayStream.toString();
	    }

	    public final <T extends Serializable> void set( final T value, final String globalName, final Object ... subscripts) {
	        try {
	            final byte[] byteArr = convertSerializableToByteArray( value);
	            set( byteArr, globalName, subscripts);
	        }
	        catch ( final IOException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    static byte[] convertSerializableToByteArray( final Serializable serializable) throws IOException {
	        if ( serializable == null) {
	            return null;
	        }
	        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        final ObjectOutput out = new ObjectOutputStream( bos);
	        out.writeObject( serializable);
	        out.flush();
	        final byte[] byteArr = bos.toByteArray();
	        bos.close();
	        return byteArr;
	    }

	    public final void set( final BigDecimal value, final String globalName, final Object ... subscripts) {
	        genericSet( (Object)value, globalName, subscripts);
	    }

	    public final void set( final IRISList value, final String globalName, final Object ... subscripts) {
	        if ( value.isCompactDoubleEnabled() && !this.connection.connectionInfo.compactDoubleEnabled) {
	            throw new IllegalArgumentException( "Cannot store an IRISList with Compact Double enabled on a server with Compact Double disabled");
	        }
	        genericSet( (Object)value, globalName, subscripts);
	    }

	    public final void set( final Object value, final String globalName, final Object ... subscripts) {
	        if ( null == value) {
	            set( (String)null, globalName, subscripts);
	        }
	        else if ( value instanceof Integer) {
	            set( (Integer)value, globalName, subscripts);
	        }
	        else if ( value instanceof Short) {
	            set( (Short)value, globalName, subscripts);
	        }
	        else if ( value instanceof Boolean) {
	            set( (Boolean)value, globalName, subscripts);
	        }
	        else if ( value instanceof Long) {
	            set( (Long)value, globalName, subscripts);
	        }
	        else if ( value instanceof Float) {
	            set( (Float)value, globalName, subscripts);
	        }
	        else if ( value instanceof Double) {
	            set( (Double)value, globalName, subscripts);
	        }
	        else if ( value instanceof String) {
	            set( (String)value, globalName, subscripts);
	        }
	        else if ( value instanceof byte[]) {
	            set( (byte[])value, globalName, subscripts);
	        }
	        else if ( value instanceof Date) {
	            set( (Date)value, globalName, subscripts);
	        }
	        else if ( value instanceof Time) {
	            set( (Time)value, globalName, subscripts);
	        }
	        else if ( value instanceof Timestamp) {
	            set( (Timestamp)value, globalName, subscripts);
	        }
	        else if ( value instanceof BigDecimal) {
	            set( (BigDecimal)value, globalName, subscripts);
	        }
	        else if ( value instanceof Serializable) {
	            set( (Serializable)value, globalName, subscripts);
	        }
	        else if ( value instanceof Reader) {
	            set( (Reader)value, globalName, subscripts);
	        }
	        else if ( value instanceof InputStream) {
	            set( (InputStream)value, globalName, subscripts);
	        }
	        else if ( value instanceof IRISList) {
	            set( (IRISList)value, globalName, subscripts);
	        }
	        else {
	            throw new RuntimeException( "Invalid type: " + value.getClass().getName());
	        }
	    }

	    public final void kill( final String globalName, final Object ... subscripts) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( KILL_NODE);
	                setGlobalReference( globalName, subscripts);
	                writeToLog( " <<Sending kill (opcode KILL_NODE) request : " + globalName + ">>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final long increment( final Integer value, final String globalName, final Object ... subscripts) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( INCREMENT);
	                setGlobalReference( globalName, subscripts);
	                this.iris_outMessage.wire.set( value);
	                writeToLog( " <<Sending increment (opcode INCREMENT) request : " + globalName + ">>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	                final ListItem it = this.iris_inMessage.readBodySingleNodeSYSIO();
	                return DBList.getLong( it);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final int isDefined( final String globalName, final Object ... subscripts) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( DATA);
	                setGlobalReference( globalName, subscripts);
	                this.iris_outMessage.wire.set( 0);
	                writeToLog( " <<Sending isDefined (opcode DATA) request : " + globalName + ">>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	                final ListItem it = this.iris_inMessage.readBodySingleNodeSYSIO();
	                return DBList.getInt( it);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final List<ListReader> getNodes( final String globalName, final Object ... subscripts) {
	        try {
	            final List<ListReader> listReaders = new ArrayList();
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( GET_SUBNODES);
	                setGlobalReference( globalName, subscripts);
	                this.iris_outMessage.wire.set( 1);
	                writeToLog( " <<Sending getRows (opcode GET_SUBNODES) request : " + globalName + ">>");
	                final int msgid = sendRequest();
	                List<Integer> allowUndefinedError = new ArrayList<Integer>();
	                allowUndefinedError.add(ERROR_UNDEFINED);
	                int errCode = this.iris_inMessage.readHeaderSYSIO(msgid, allowUndefinedError);
	                if (errCode != 0) {
	                	return null;
	                }
	                this.iris_inMessage.readBodyManyNodesSYSIO( (List)listReaders);
	                return listReaders;
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    final ListItem[] getNextNode( final Boolean walkBackwards, final String globalName, final Object ... subscripts) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( ORDER);
	                setGlobalReference( globalName, subscripts);
	                this.iris_outMessage.wire.set( 3 + ( (boolean)walkBackwards ? FLAG_REVERSE : 0));
	                writeToLog( " <<Sending getNextNode (opcode ORDER) request : " + globalName + ">>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	                final ListItem subscript = this.iris_inMessage.readBodySingleNodeSYSIO();
	                final ListItem value = this.iris_inMessage.readBodySingleNodeSYSIO();
	                return new ListItem[] { subscript, value };
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final Object nextSubscript( final Boolean reverse, final String globalName, final Object ... subscripts) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( ORDER);
	                setGlobalReference( globalName, subscripts);
	                this.iris_outMessage.wire.set( 2 + ( (boolean)reverse ? FLAG_REVERSE : 0));
	                writeToLog( " <<Sending getNextSubscript (opcode ORDER) request : " + globalName + ">>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	                final ListItem subscript = this.iris_inMessage.readBodySingleNodeSYSIO();
	                return this.decodeObject( subscript);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final IRISIterator getIRISIterator( final String globalName, final Object ... subscripts) {
	        return new IRISIterator( this, globalName, subscripts);
	    }

	    public final IRISIterator getIRISIterator( final int prefetchSizeHint, final String globalName, final Object ... subscripts) {
	        return new IRISIterator( this, prefetchSizeHint, globalName, subscripts);
	    }

	    public final boolean lock( final String lockMode, final Integer timeout, final String globalName, final Object ... subscripts) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( LOCK);
	                setGlobalReference( globalName, subscripts);
	                if ( "".equals( lockMode)) {
	                    this.iris_outMessage.wire.setNull();
	                }
	                else {
	                    this.iris_outMessage.wire.set( lockMode);
	                }
	                this.iris_outMessage.wire.set( timeout);
	                writeToLog( " <<Sending lock (opcode LOCK) request : " + globalName + ">>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	        return true;
	    }
	    
	    public final void unlock( final String lockMode, final String globalName, final Object ... subscripts) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( UNLOCK);
	                setGlobalReference( globalName, subscripts);
	                if ( "".equals( lockMode)) {
	                    this.iris_outMessage.wire.setNull();
	                }
	                else {
	                    this.iris_outMessage.wire.set( lockMode);
	                }
	                writeToLog( " <<Sending unlock (opcode UNLOCK) request : " + globalName + ">>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void releaseAllLocks() {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( UNLOCK_ALL);
	                writeToLog( " <<Sending releaseAllLocks (opcode UNLOCK_ALL) request>>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void tStart() {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( TSTART);
	                writeToLog( " <<Sending tStart (opcode TSTART) request>>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void tCommit() {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( TCOMMIT);
	                writeToLog( " <<Sending tCommit (opcode TCOMMIT) request>>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void tRollback() {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( TROLLBACK);
	                writeToLog( " <<Sending tRollback (opcode TROLLBACK) request>>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void tRollbackOne() {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( TROLLBACK_ONE);
	                writeToLog( " <<Sending tRollbackOne (opcode TROLLBACK_ONE) request>>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final Integer getTLevel() {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( GET_TLEVEL);
	                writeToLog( " <<Sending getTLevel (opcode GET_TLEVEL) request>>");
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	                final ListItem it = this.iris_inMessage.readBodySingleNodeSYSIO();
	                return it.isNull ? null : Integer.valueOf( DBList.getInt( it));
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void xepSSND( final byte[] value, final String globalName, final int indexOpt) {
	        try {
	            synchronized ( this.connection.messageCount) {
	                this.iris_outMessage.wire.writeHeaderSYSIO( 448);
	                this.iris_outMessage.wire.set( globalName);
	                this.iris_outMessage.wire.set( indexOpt);
	                this.iris_outMessage.wire.set( value);
	                writeToLogTime( " <<Sending SSND (opcode 448) request>>");
	                this.sendRequest();
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void xepSSNDStart( final String globalName, final int indexOpt, final int bufferSize) {
	        this.xepGlobalName = globalName;
	        this.xepIndexOpt = indexOpt;
	        if ( this.xepBuffer == null) {
	            this.xepBuffer = new BufferWrite( bufferSize, this.connection.connectionInfo.serverLocale);
	        }
	        this.xepSSNDWriteHeader();
	        this.xepElapsedTime = 0L;
	    }

	    private final void xepSSNDWriteHeader() {
	        try {
	            this.xepBuffer.writeHeaderSYSIO( 448);
	            this.xepBuffer.set( this.xepGlobalName);
	            this.xepBuffer.set( this.xepIndexOpt);
	        }
	        catch ( final SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void xepSSNDBufferObject( final ListWriter vList) throws SQLException {
	        if ( this.xepBuffer.m_iOffset + vList.getLength() > this.xepBuffer.m_aData.length) {
	            this.xepSSNDFlush();
	            this.xepSSNDWriteHeader();
	        }
	        this.xepBuffer.set( vList);
	    }

	    public final void xepSSNDFlush() {
	        try {
	            synchronized ( this.connection.messageCount) {
	                writeToLogTime( " <<Sending SSND (opcode 448) buffered request>>");
	                this.xepSendRequest();
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final void xepSSNDFinish( final int count) {
	        if ( count > 0) {
	            this.xepSSNDFlush();
	        }
	        this.xepBuffer = null;
	        this.xepGlobalName = null;
	        this.xepIndexOpt = 0;
	    }

	    private int xepSendRequest() throws IOException, SQLException {
	        final long start = new java.util.Date( System.currentTimeMillis()).getTime();
	        final int messageCount = this.connection.messageCount.getCount();
	        try {
	            this.xepBuffer.dumpData( this.connection.outMessage.outputStream, messageCount, this.connection.getLogFile(), this.connection.connectionInfo.srvJobNumber, this.connection.device.hashCode());
	        }
	        catch ( final IOException e) {
	            throw new SQLException( "Communication link failure: " + e.getMessage(), "08S01", 461);
	        }
	        this.xepElapsedTime += new java.util.Date( System.currentTimeMillis()).getTime() - start;
	        return messageCount;
	    }

	    @SuppressWarnings("unused")
		private void stopSYSIO() {
	        synchronized ( connection.messageCount) {
	            try {
	                iris_outMessage.wire.writeHeaderSYSIO( SYSIO_STOP);
	                writeToLog( " <<Sending stopSYSIO (opcode SYSIO_STOP) request>>");
	                sendRequest();
	            }
	            catch ( final IOException | SQLException ex) {
	                throw new RuntimeException( ex);
	            }
	        }
	    }


	    private Object classMethodCommon( final String className, final String methodName, final byte returnType, final Object ... args) {
	        try {
	            synchronized ( connection.messageCount) {
	            	if ( EXT_TYPE_VOID == returnType) {
	            		iris_outMessage.wire.writeHeaderSYSIO( VOID_CLASSMETHOD);
	            		writeToLog( " <<Sending opcode VOID_CLASSMETHOD request : " + className + "." + methodName + ">>");
	            	}
	            	else {
	            		iris_outMessage.wire.writeHeaderSYSIO( VALUE_CLASSMETHOD);
	            		writeToLog( " <<Sending opcode VALUE_CLASSMETHOD request : " + className + "." + methodName + ">>");
	            	}
	                setClassMethodReference( className, methodName, args);
	                final int msgid = sendRequest();
	                iris_inMessage.readHeaderSYSIO( msgid);
	                Object returnValue = null;
	                if ( this.iris_inMessage.wire.Header.getMessageLength() > 0) {
	                    final ListItem listitem = this.iris_inMessage.readBodySingleNodeSYSIO();
	                    switch ( returnType) {
	                    case EXT_TYPE_OBJECT:
	                    	returnValue = DBList.getObjectWithAsciiZero(listitem, this.connection.connectionInfo.serverLocale, true);
	                        if ( returnValue instanceof IRISOREF) {
	                            returnValue = this.connection.registry_map_oref_to_object( ( (IRISOREF)returnValue).oref);
	                        }
	                        break;
	                    case EXT_TYPE_BYTES:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getByteArray( listitem));
	                        break;
	                    case EXT_TYPE_LONG:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getLong( listitem));
	                        break;
	                    case EXT_TYPE_DOUBLE:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getDouble( listitem));
	                        break;
	                    case EXT_TYPE_BOOL:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getBoolean( listitem));
	                        break;
	                    case EXT_TYPE_DECIMAL:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getBigDecimal( listitem));
	                        break;
	                    case EXT_TYPE_STR:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        if ( listitem.isNull) {
	                        	returnValue = null;
	                        } else if ( listitem.type == 1 && listitem.dataLength == 1 && listitem.buffer[ listitem.dataOffset] == 0) {
	                        	returnValue = "\u0000";
	                        } else {
	                        	returnValue = DBList.getString  ( listitem, this.connection.getServerLocale());
	                        }
	                        break;
	                    case EXT_TYPE_VOID:
	                    	listitem.nextOffset = 0;
	                        break;
	                    default:
	                        throw new RuntimeException( "Invalid returnType for classMethodCommon");
	                    }
	                    this.processPassByReference( listitem, args);
	                }
	                this.releaseClosedIrisObjects();
	                return returnValue;
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final byte[] classMethodBytes( final String className, final String methodName, final Object ... args) {
	        return (byte[])this.classMethodCommon( className, methodName, EXT_TYPE_BYTES, args);
	    }

	    public final Long classMethodLong( final String className, final String methodName, final Object ... args) {
	        return (Long)this.classMethodCommon( className, methodName, EXT_TYPE_LONG, args);
	    }

	    public final Double classMethodDouble( final String className, final String methodName, final Object ... args) {
	        return (Double)this.classMethodCommon( className, methodName, EXT_TYPE_DOUBLE, args);
	    }

	    public final Boolean classMethodBoolean( final String className, final String methodName, final Object ... args) {
	        return (Boolean)this.classMethodCommon( className, methodName, EXT_TYPE_BOOL, args);
	    }

	    public final BigDecimal classMethodBigDecimal( final String className, final String methodName, final Object ... args) {
	        return (BigDecimal)this.classMethodCommon( className, methodName, EXT_TYPE_DECIMAL, args);
	    }

	    public final String classMethodString( final String className, final String methodName, final Object ... args) {
	        return (String)this.classMethodCommon( className, methodName, EXT_TYPE_STR, args);
	    }

	    public final Object classMethodObject( final String className, final String methodName, final Object ... args) {
	        return this.classMethodCommon( className, methodName, EXT_TYPE_OBJECT, args);
	    }

	    public final IRISList classMethodIRISList( final String className, final String methodName, final Object ... args) {
	        final byte[] bytes = this.classMethodBytes( className, methodName, args);
	        if ( null == bytes) {
	            return null;
	        }
	        return new IRISList( bytes, bytes.length, this.connection.connectionInfo.serverLocale, this.connection.connectionInfo.compactDoubleEnabled);
	    }

	    public final void classMethodStatusCode( final String className, final String methodName, final Object ... args) {
	        final byte[] status = this.classMethodBytes( className, methodName, args);
	        if ( status[ 0] == 1) {
	            return;
	        }
	        throw new RuntimeException( this.classMethodString( "%SYSTEM.Status", "GetErrorText", status));
	    }

	    public final void classMethodVoid( final String className, final String methodName, final Object ... args) {
	        this.classMethodCommon( className, methodName, EXT_TYPE_VOID, args);
	    }
	    

	    private Object routineCommon( final String labelName, final String routineName, final byte returnType, final Object ... args) {
	        try {
	            synchronized ( this.connection.messageCount) {
	            	if ( EXT_TYPE_VOID == returnType) {
	            		this.iris_outMessage.wire.writeHeaderSYSIO( VOID_PROCEDURE);
	            		writeToLog( " <<Sending opcode VOID_PROCEDURE request : " + labelName + "^" + routineName + ">>");
	            	}
	            	else {
	            		this.iris_outMessage.wire.writeHeaderSYSIO( VALUE_FUNCTION);
	            		writeToLog( " <<Sending opcode VALUE_FUNCTION request : " + labelName + "^" + routineName + ">>");
	            	}
	                setRoutineReference( labelName, routineName, args);
	                final int msgid = sendRequest();
	                this.iris_inMessage.readHeaderSYSIO( msgid);
	                Object returnValue = null;
	                if ( this.iris_inMessage.wire.Header.getMessageLength() > 0) {
	                    final ListItem listitem = this.iris_inMessage.readBodySingleNodeSYSIO();
	                    switch ( returnType) {
	                    case EXT_TYPE_OBJECT:
	                    	returnValue = DBList.getObjectWithAsciiZero(listitem, this.connection.connectionInfo.serverLocale, true);
	                        if ( returnValue instanceof IRISOREF) {
	                            returnValue = this.connection.registry_map_oref_to_object( ( (IRISOREF)returnValue).oref);
	                        }
	                        break;
	                    case EXT_TYPE_BYTES:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getByteArray( listitem));
	                        break;
	                    case EXT_TYPE_LONG:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getLong( listitem));
	                        break;
	                    case EXT_TYPE_DOUBLE:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getDouble( listitem));
	                        break;
	                    case EXT_TYPE_BOOL:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getBoolean( listitem));
	                        break;
	                    case EXT_TYPE_DECIMAL:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getBigDecimal( listitem));
	                        break;
	                    case EXT_TYPE_STR:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        if ( listitem.isNull) {
	                        	returnValue = null;
	                        } else if ( listitem.type == 1 && listitem.dataLength == 1 && listitem.buffer[ listitem.dataOffset] == 0) {
	                        	returnValue = "\u0000";
	                        } else {
	                        	returnValue = DBList.getString  ( listitem, this.connection.getServerLocale());
	                        }
	                        break;
	                    case EXT_TYPE_VOID:
	                    	listitem.nextOffset = 0;
	                        break;
	                    default:
	                        throw new RuntimeException( "Invalid returnType for routineCommon");
	                    }
	                    this.processPassByReference( listitem, args);
	                }
	                this.releaseClosedIrisObjects();
	                return returnValue;
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    public final byte[] functionBytes( final String functionName, final String routineName, final Object ... args) {
	        return (byte[])this.routineCommon( functionName, routineName, EXT_TYPE_BYTES, args);
	    }

	    public final Long functionLong( final String functionName, final String routineName, final Object ... args) {
	        return (Long)this.routineCommon( functionName, routineName, EXT_TYPE_LONG, args);
	    }

	    public final Double functionDouble( final String functionName, final String routineName, final Object ... args) {
	        return (Double)this.routineCommon( functionName, routineName, EXT_TYPE_DOUBLE, args);
	    }

	    public final Boolean functionBoolean( final String functionName, final String routineName, final Object ... args) {
	        return (Boolean)this.routineCommon( functionName, routineName, EXT_TYPE_BOOL, args);
	    }

	    public final BigDecimal functionBigDecimal( final String functionName, final String routineName, final Object ... args) {
	        return (BigDecimal)this.routineCommon( functionName, routineName, EXT_TYPE_DECIMAL, args);
	    }

	    public final String functionString( final String functionName, final String routineName, final Object ... args) {
	        return (String)this.routineCommon( functionName, routineName, EXT_TYPE_STR, args);
	    }

	    public final Object functionObject( final String functionName, final String routineName, final Object ... args) {
	        return this.routineCommon( functionName, routineName, EXT_TYPE_OBJECT, args);
	    }

	    public final IRISList functionIRISList( final String functionName, final String routineName, final Object ... args) {
	        final byte[] bytes = this.functionBytes( functionName, routineName, args);
	        if ( null == bytes) {
	            return null;
	        }
	        return new IRISList( bytes, bytes.length, this.connection.connectionInfo.serverLocale, this.connection.connectionInfo.compactDoubleEnabled);
	    }

	    public final void procedure( final String procedureName, final String routineName, final Object ... args) {
	        this.routineCommon( procedureName, routineName, EXT_TYPE_VOID, args);
	    }

	    private void setGlobalReference( final String globalName, final Object ... subscripts) throws SQLException, IOException {
	        this.setReference( globalName, null, true, false, true, subscripts);
	    }

	    private void setClassMethodReference( final String className, final String methodName, final Object ... arguments) throws SQLException, IOException {
	        this.setReference( className, methodName, false, true, true, arguments);
	    }

	    private void setRoutineReference( final String labelName, final String routineName, final Object ... arguments) throws SQLException, IOException {
	        this.setReference( labelName, routineName, false, true, true, arguments);
	    }

	    private void setInstanceMethodReference( final IRISObject instance, final String method_or_property, final Object ... arguments) throws SQLException, IOException {
	        this.setReference( (Object)instance, method_or_property, false, true, true, arguments);
	    }

	    private void setInstancePropertyReference( final IRISObject instance, final String method_or_property, final Object ... arguments) throws SQLException, IOException {
	        this.setReference( (Object)instance, method_or_property, false, false, false, arguments);
	    }

	    private void setReference( final Object topRef1, final String topRef2, final boolean globalMode, final boolean honorByReference, final boolean includeArgumentCount, Object ... subRefs) throws SQLException, IOException {
	        if ( topRef1 instanceof IRISObject) {
	            this.iris_outMessage.wire.setOref( ( (IRISObject)topRef1).oref);
	        }
	        else {
	            this.iris_outMessage.wire.set( (String)topRef1);
	        }
	        if ( null != topRef2) {
	            this.iris_outMessage.wire.set( topRef2);
	        }
	        if ( subRefs == null) {
	            subRefs = new Object[] { null };
	        }
	        if ( includeArgumentCount) {
	            this.iris_outMessage.wire.set( subRefs.length);
	        }
	        for ( int ctr = 0; ctr < subRefs.length; ++ctr) {
	            boolean isByReference = false;
	            Object subRef = subRefs[ ctr];
	            if ( honorByReference && subRef instanceof IRISReference) {
	                if ( this.connection.connectionInfo.protocolVersion < 61) {
	                    throw new RuntimeException( "Pass-by-reference is not supported with the current connection");
	                }
	                subRef = ((IRISReference)subRef).value;
	                isByReference = true;
	            }
	            if ( isByReference || this.connection.connectionInfo.protocolVersion < 61) {
	                this.iris_outMessage.wire.saveCurrentOffset();
	            }
	            if ( null == subRef) {
	                this.iris_outMessage.wire.setNull();
	            }
	            else if ( subRef instanceof Short) {
	                this.iris_outMessage.wire.set( (Short)subRef);
	            }
	            else if ( subRef instanceof Integer) {
	                this.iris_outMessage.wire.set( (Integer)subRef);
	            }
	            else if ( subRef instanceof Long) {
	                this.iris_outMessage.wire.set( (Long)subRef);
	            }
	            else if ( subRef instanceof Float) {
	                this.iris_outMessage.wire.set( (Float)subRef);
	            }
	            else if ( subRef instanceof Double) {
	                this.iris_outMessage.wire.set( (Double)subRef);
	            }
	            else if ( subRef instanceof byte[] && ( (byte[])subRef).length <= 3641144) {
	                if ( ( (byte[])subRef).length == 0) {
	                    this.iris_outMessage.wire.set( (String)null);
	                }
	                else {
	                    this.iris_outMessage.wire.set( (byte[])subRef);
	                }
	            }
	            else if ( subRef instanceof Boolean) {
	                this.iris_outMessage.wire.set( (Boolean)subRef);
	            }
	            else if ( subRef instanceof BigDecimal) {
	                this.iris_outMessage.wire.set( (BigDecimal)subRef);
	            }
	            else if ( subRef instanceof String) {
	                if ( ( (String)subRef).length() == 0) {
	                    this.iris_outMessage.wire.set( (String)null);
	                }
	                else {
	                    this.iris_outMessage.wire.set( (String)subRef);
	                }
	            }
	            else if ( subRef instanceof Time) {
	                this.iris_outMessage.wire.set( ( (Time)subRef).toString());
	            }
	            else if ( subRef instanceof Date) {
	                this.iris_outMessage.wire.set( ( (Date)subRef).toString());
	            }
	            else if ( subRef instanceof Timestamp) {
	                this.iris_outMessage.wire.set( ( (Timestamp)subRef).toString());
	            }
	            else if ( subRef instanceof IRISList) {
	                if ( ( (IRISList)subRef).isCompactDoubleEnabled() && !this.connection.connectionInfo.compactDoubleEnabled) {
	                    throw new IllegalArgumentException( "Cannot store an IRISList with Compact Double enabled on a server with Compact Double disabled");
	                }
	                this.iris_outMessage.wire.set( ( (IRISList)subRef).getBuffer(), ( (IRISList)subRef).size());
	            }
	            else if ( globalMode && subRef instanceof InputStream) {
	                this.iris_outMessage.wire.set( convertInputStreamToByteArray( (InputStream)subRef));
	            }
	            else if ( globalMode && subRef instanceof Reader) {
	                this.iris_outMessage.wire.set( convertReaderToString( (Reader)subRef));
	            }
	            else if ( globalMode && subRef instanceof Serializable) {
	                this.iris_outMessage.wire.set( convertSerializableToByteArray( (Serializable)subRef));
	            }
	            else {
	                if ( globalMode) {
	                    throw new IllegalArgumentException( "Unsupported type as global subscript: " + subRef.getClass().getCanonicalName());
	                }
	                String oref = this.connection.registry_NetRemoteObject_IRISObject_get_oref_from_object( subRef);
	                if ( null == oref) {
	                    if ( this.connection.connectionInfo.protocolVersion < 58) {
	                        throw new IllegalArgumentException( "Unsupported type: " + subRef.getClass().getCanonicalName());
	                    }
	                    if ( this.connection.connectionInfo.protocolVersion < 61 && !this.connection.isGateway) {
	                        throw new IllegalArgumentException( "Unsupported type: " + subRef.getClass().getCanonicalName());
	                    }
	                    oref = this.connection.registry_map_object_to_oref( this.Y9_inMessage, this.Y9_outMessage, subRef);
	                }
	                if ( null == oref) {
	                    throw new IllegalArgumentException( "Unable to map object: " + subRef);
	                }
	                this.iris_outMessage.wire.setOref( oref);
	                if ( this.connection.connectionInfo.protocolVersion < 61) {
	                    this.iris_outMessage.wire.setSavedOffsetTypeAsLegacyOref();
	                }
	            }
	            if ( isByReference) {
	                this.iris_outMessage.wire.setSavedOffsetTypeAsPassByReference();
	            }
	        }
	    }

	    private void processPassByReference( final ListItem listitem, final Object ... arguments) throws SQLException {
	        if ( arguments == null) {
	            return;
	        }
	        for ( int ctr = 0; ctr < arguments.length; ++ctr) {
	            final Object arg = arguments[ ctr];
	            if ( arg instanceof IRISReference) {
	                DBList.getListElement( listitem.nextOffset, listitem);
	                Object javaObject = DBList.getObjectWithAsciiZero(listitem, this.connection.connectionInfo.serverLocale, true);
	                if ( javaObject instanceof IRISOREF) {
	                    javaObject = this.connection.registry_map_oref_to_object( ( (IRISOREF)javaObject).oref);
	                }
	                ( (IRISReference)arg).value = javaObject;
	                ( (IRISReference)arg).setLocale( this.connection.connectionInfo.serverLocale);
	            }
	        }
	    }

	    private Object instanceMethodCommon( final IRISObject instance, final String methodName, final byte returnType, final Object ... args) {
	        try {
	            if ( instance.closed) {
	                throw new RuntimeException( "IRISObject '" + instance.oref + "' already closed");
	            }
	            synchronized ( connection.messageCount) {
	            	if ( EXT_TYPE_VOID == returnType) {
	            		iris_outMessage.wire.writeHeaderSYSIO( VOID_METHOD);
	            		writeToLog( " <<Sending opcode VOID_METHOD request : " + instance.oref + "." + methodName + ">>");
	            	}
	            	else {
	            		iris_outMessage.wire.writeHeaderSYSIO( VALUE_METHOD);
	            		writeToLog( " <<Sending opcode VALUE_METHOD request : " + instance.oref + "." + methodName + ">>");
	            	}
	                setInstanceMethodReference( instance, methodName, args);
	                final int msgid = sendRequest();
	                iris_inMessage.readHeaderSYSIO( msgid);
	                Object returnValue = null;
	                if ( iris_inMessage.wire.Header.getMessageLength() > 0) {
	                    final ListItem listitem = this.iris_inMessage.readBodySingleNodeSYSIO();
	                    switch ( returnType) {
	                    case EXT_TYPE_OBJECT:
	                    	returnValue = DBList.getObjectWithAsciiZero(listitem, this.connection.connectionInfo.serverLocale, true);
	                        if ( returnValue instanceof IRISOREF) {
	                            returnValue = this.connection.registry_map_oref_to_object( ( (IRISOREF)returnValue).oref);
	                        }
	                        break;
	                    case EXT_TYPE_BYTES:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getByteArray( listitem));
	                        break;
	                    case EXT_TYPE_LONG:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getLong( listitem));
	                        break;
	                    case EXT_TYPE_DOUBLE:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getDouble( listitem));
	                        break;
	                    case EXT_TYPE_BOOL:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getBoolean( listitem));
	                        break;
	                    case EXT_TYPE_DECIMAL:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getBigDecimal( listitem));
	                        break;
	                    case EXT_TYPE_STR:
	                        this.connection.closeUnusedIrisObject( listitem);
	                        if ( listitem.isNull) {
	                        	returnValue = null;
	                        } else if ( listitem.type == 1 && listitem.dataLength == 1 && listitem.buffer[ listitem.dataOffset] == 0) {
	                        	returnValue = "\u0000";
	                        } else {
	                        	returnValue = DBList.getString  ( listitem, this.connection.getServerLocale());
	                        }
	                        break;
	                    case EXT_TYPE_VOID:
	                    	listitem.nextOffset = 0;
	                        break;
	                    default:
	                        throw new RuntimeException( "Invalid returnType for routineCommon");
	                    }
	                    this.processPassByReference( listitem, args);
	                }
	                this.releaseClosedIrisObjects();
	                return returnValue;
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    final byte[] instanceMethodBytes( final IRISObject instance, final String methodName, final Object ... args) {
	        return (byte[])this.instanceMethodCommon( instance, methodName, EXT_TYPE_BYTES, args);
	    }

	    final Long instanceMethodLong( final IRISObject instance, final String methodName, final Object ... args) {
	        return (Long)this.instanceMethodCommon( instance, methodName, EXT_TYPE_LONG, args);
	    }

	    final Double instanceMethodDouble( final IRISObject instance, final String methodName, final Object ... args) {
	        return (Double)this.instanceMethodCommon( instance, methodName, EXT_TYPE_DOUBLE, args);
	    }

	    final Boolean instanceMethodBoolean( final IRISObject instance, final String methodName, final Object ... args) {
	        return (Boolean)this.instanceMethodCommon( instance, methodName, EXT_TYPE_BOOL, args);
	    }

	    final BigDecimal instanceMethodBigDecimal( final IRISObject instance, final String methodName, final Object ... args) {
	        return (BigDecimal)this.instanceMethodCommon( instance, methodName, EXT_TYPE_DECIMAL, args);
	    }

	    final String instanceMethodString( final IRISObject instance, final String methodName, final Object ... args) {
	        return (String)this.instanceMethodCommon( instance, methodName, EXT_TYPE_STR, args);
	    }

	    final Object instanceMethodObject( final IRISObject instance, final String methodName, final Object ... args) {
	        return this.instanceMethodCommon( instance, methodName, EXT_TYPE_OBJECT, args);
	    }

	    final IRISList instanceMethodIRISList( final IRISObject instance, final String methodName, final Object ... args) {
	        final byte[] bytes = this.instanceMethodBytes( instance, methodName, args);
	        if ( null == bytes) {
	            return null;
	        }
	        return new IRISList( bytes, bytes.length, this.connection.connectionInfo.serverLocale, this.connection.connectionInfo.compactDoubleEnabled);
	    }

	    final void instanceMethodStatusCode( final IRISObject instance, final String methodName, final Object ... args) {
	        final byte[] status = this.instanceMethodBytes( instance, methodName, args);
	        if ( status[ 0] == 1) {
	            return;
	        }
	        throw new RuntimeException( this.classMethodString( "%SYSTEM.Status", "GetErrorText", status));
	    }

	    final void instanceMethodVoid( final IRISObject instance, final String methodName, final Object ... args) {
	        this.instanceMethodCommon( instance, methodName, EXT_TYPE_VOID, args);
	    }

	    // returnType EXT_TYPE_VOID sets the property to value; any other type reads it
	    private Object instancePropertyCommon( final IRISObject instance, final String propertyName, final byte returnType, final Object value) {
	        try {
	            if ( instance.closed) {
	                throw new RuntimeException( "IRISObject '" + instance.oref + "' already closed");
	            }
	            if ( instance.useCachedValues && returnType != EXT_TYPE_VOID) {
	                final Object returnValue = instance.getFromCache( propertyName, returnType);
	                if ( returnValue != null) {
	                    return returnValue;
	                }
	            }
	            synchronized ( connection.messageCount) {
	            	if ( EXT_TYPE_VOID == returnType) {
	            		iris_outMessage.wire.writeHeaderSYSIO( SET_PROPERTY);
	            		writeToLog( " <<Sending opcode SET_PROPERTY request : " + instance.oref + "." + propertyName + ">>");
	            		setInstancePropertyReference( instance, propertyName, value);
	            	}
	            	else {
	            		iris_outMessage.wire.writeHeaderSYSIO( GET_PROPERTY);
	            		writeToLog( " <<Sending opcode GET_PROPERTY request : " + instance.oref + "." + propertyName + ">>");
	            		setInstancePropertyReference( instance, propertyName);
	            	}
	                final int msgid = sendRequest();
	                iris_inMessage.readHeaderSYSIO( msgid);
	                Object returnValue = null;
	                if ( iris_inMessage.wire.Header.getMessageLength() > 0) {
	                    ListItem listitem = iris_inMessage.readBodySingleNodeSYSIO();
	                    switch ( returnType) {
	                    case EXT_TYPE_OBJECT:
	                    	returnValue = DBList.getObjectWithAsciiZero(listitem, this.connection.connectionInfo.serverLocale, true);
	                        if ( returnValue instanceof IRISOREF) {
	                            returnValue = this.connection.registry_map_oref_to_object( ( (IRISOREF)returnValue).oref);
	                        }
	                        break;
	                    case EXT_TYPE_BYTES:
	                        connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getByteArray( listitem));
	                        break;
	                    case EXT_TYPE_LONG:
	                        connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getLong( listitem));
	                        break;
	                    case EXT_TYPE_DOUBLE:
	                        connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getDouble( listitem));
	                        break;
	                    case EXT_TYPE_BOOL:
	                        connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getBoolean( listitem));
	                        break;
	                    case EXT_TYPE_DECIMAL:
	                        connection.closeUnusedIrisObject( listitem);
	                        returnValue = ( listitem.isNull ? null : DBList.getBigDecimal( listitem));
	                        break;
	                    case EXT_TYPE_STR:
	                        connection.closeUnusedIrisObject( listitem);
	                        if ( listitem.isNull) {
	                        	returnValue = null;
	                        } else if ( listitem.type == 1 && listitem.dataLength == 1 && listitem.buffer[ listitem.dataOffset] == 0) {
	                        	returnValue = "\u0000";
	                        } else {
	                        	returnValue = DBList.getString  ( listitem, this.connection.getServerLocale());
	                        }
	                        break;
	                    case EXT_TYPE_VOID:
	                    	listitem.nextOffset = 0;
	                        if ( instance.useCachedValues) {
	                            instance.updateCache( propertyName, value);
	                        }
	                        break;
	                    default:
	                        throw new RuntimeException( "Invalid returnType for routineCommon");
	                    }
	                }
	                if ( instance.useCachedValues && returnType == EXT_TYPE_VOID) {
	                	instance.updateCache( propertyName, value);
	                }
	                this.releaseClosedIrisObjects();
	                return returnValue;
	            }
	        }
	        catch ( final IOException | SQLException ex) {
	            throw new RuntimeException( ex);
	        }
	    }

	    void writeToLog(String msg) {
	    	connection.writeToLog(msg);
	    }
	    
	    void writeToLogTime(String msg) {
	        if ( connection.isLog()) {
	            connection.conParams.getLogFile().logApiTime( msg, "", 0);
	        }
	    }
 
	    final byte[] instancePropertyGetBytes( final IRISObject instance, final String propertyName) {
	        return (byte[])this.instancePropertyCommon( instance, propertyName, EXT_TYPE_BYTES, (Object)null);
	    }

	    final Long instancePropertyGetLong( final IRISObject instance, final String propertyName) {
	        return (Long)this.instancePropertyCommon( instance, propertyName, EXT_TYPE_LONG, (Object)null);
	    }

	    final Double instancePropertyGetDouble( final IRISObject instance, final String propertyName) {
	        return (Double)this.instancePropertyCommon( instance, propertyName, EXT_TYPE_DOUBLE, (Object)null);
	    }

	    final Boolean instancePropertyGetBoolean( final IRISObject instance, final String propertyName) {
	        return (Boolean)this.instancePropertyCommon( instance, propertyName, EXT_TYPE_BOOL, (Object)null);
	    }

	    final BigDecimal instancePropertyGetBigDecimal( final IRISObject instance, final String propertyName) {
	        return (BigDecimal)this.instancePropertyCommon( instance, propertyName, EXT_TYPE_DECIMAL, (Object)null);
	    }

	    final String instancePropertyGetString( final IRISObject instance, final String propertyName) {
	        return (String)this.instancePropertyCommon( instance, propertyName, EXT_TYPE_STR, (Object)null);
	    }

	    final Object instancePropertyGetObject( final IRISObject instance, final String propertyName) {
	        return this.instancePropertyCommon( instance, propertyName, EXT_TYPE_OBJECT, (Object)null);
	    }

	    final IRISList instancePropertyGetIRISList( final IRISObject instance, final String propertyName) {
	        final byte[] bytes = this.instancePropertyGetBytes( instance, propertyName);
	        if ( null == bytes) {
	            return null;
	        }
	        return new IRISList( bytes, bytes.length, this.connection.connectionInfo.serverLocale, this.connection.connectionInfo.compactDoubleEnabled);
	    }
	    
	    final void instancePropertySet( final IRISObject instance, final String propertyName, final Object value) {
	        this.instancePropertyCommon( instance, propertyName, EXT_TYPE_VOID, value);
	    }

	    public final void releaseClosedIrisObjects() {
	        this.releaseClosedIrisObjects( false);
	    }

	    public final void releaseClosedIrisObjects( final boolean force) {
	        if ( connection.registry_closed_IRISObject.size() == 0) {
	            return;
	        }
	        if ( !force && connection.registry_closed_IRISObject.size() <= IRISConnection.CLOSED_PROXY_UPDATE_THRESHOLD) {
	            return;
	        }
	        try {
	            final String closedOrefList = (String)classMethodCommon( "%Net.Remote.Gateway", "%ReleaseObjects", EXT_TYPE_STR, connection.getClosedIrisObjects());
	            if ( closedOrefList != null) {
	                final String[] closedOrefArray = closedOrefList.split( ",");
	                for ( int i = 0; i < closedOrefArray.length; ++i) {
	                    final String oref = closedOrefArray[ i];
	                    if ( connection.onDestructRegistry != null && connection.onDestructRegistry.size() > 0) {
	                        final Object obj = connection.registry_NetRemoteObject_get_object_from_oref( oref);
	                        final Method method = connection.onDestructRegistry.get( obj);
	                        if ( method != null) {
	                            method.invoke( obj, (Object[])null);
	                        }
	                    }
	                    connection.registry_NetRemoteObject_remove_by_oref( oref);
	                }
	            }
	        }
	        catch ( final InvocationTargetException | IllegalAccessException ex) {
	            throw new RuntimeException( ex);
	        }
	    }
}
