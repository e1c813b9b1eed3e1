package com.cyvodex.jdbc;

import com.cyvodex.shm.SharedMemorySocket;
import com.cyvodex.shm.SharedMemoryType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 This class represents the Socket connection to the server (TCP or shared memory),
 and provides methods for sending data to and from that connection.
 
 Device objects are stored in the IRISConnection class.
 They are also inserted into the IRISPool by the ConnectionPoolManager.
 

 <p>Invariant: Must be valid for the life of a Socket connection.
*/
public class Device {

  private long startTime; // creation time in seconds, used by hasElapsed()
  InputStream inStream;  // for receiving data from server
  OutputStream outStream; // for sending data to the server
  ConnectionInformation conInfo;          // information from the connection handshake
  ConnectionParameters conParams;         // To get at the log, if we're running with it.
  boolean markedToClose = false;

  /* false unless marked to reset */
  boolean needsReset = false;

  Socket socket = null;

  /**
   * A fixed reset message sent as-is; resetConnection writes all 19 bytes.
   */
  static byte resetConnBuffer[] = { 5,0,0,0, 0,0,0,0, 0,0,0,0, 0x52,0x4E, 3,4,1,2,4 };

  /**
   * The headers are static and shared by every Device; ping reads its response into a header
   * of its own.
   */
  static MessageHeader dcHeader = new MessageHeader ();
  static {
    MessageHeader.setMsgType (dcHeader.hBuffer, com.cyvodex.jdbc.IRISConnection.DISCONNECT);
  }
  static MessageHeader pingHeader = new MessageHeader ();
  static {
    MessageHeader.setMsgType (pingHeader.hBuffer, com.cyvodex.jdbc.IRISConnection.PING);
  }

  /** Our socket-creating constructor. */
  Device(IRISConnection conn) throws Exception{

    conInfo = conn.connectionInfo;
    conParams = conn.conParams;
    startTime = System.currentTimeMillis()/1000; // initialize time

    // establishSocket must run before the streams are read from the socket.
    establishSocket();

    outStream = socket.getOutputStream();
    inStream  = socket.getInputStream();
    conn.device = this;
  }

  /** A Device constructor which allows the caller to provide a socket.
   */
  public Device (IRISConnection conn, Socket sock) throws Exception
  {
    conInfo = conn.connectionInfo;
    conParams = conn.conParams;
    startTime = System.currentTimeMillis()/1000; // initialize time

    socket = sock;
    outStream = socket.getOutputStream();
    inStream  = socket.getInputStream();
    conn.device = this;
  }

  void establishSocket() throws Exception{
    // write startup messages to log
    conParams.writeLogFileHeader();

    if(conParams.securityLevel == 0){
      // create Socket and set SO_ options
      socket = new Socket();
      // Seconds are converted to milliseconds; 0 means no timeout for both the read and the
      // connect.
      socket.setSoTimeout(conParams.connectionTimeout*1000);  // use connectionTimeout as SO_TIMEOUT
      socket.setTcpNoDelay(conParams.nodelay);
      socket.setSendBufferSize(conParams.soSndBuf);
      socket.setReceiveBufferSize(conParams.soRcvBuf);

      // SET SO_ const KEEPALIVE
      socket.setKeepAlive(conParams.keepAlive);

      // Open a socket connection with connectionTimeout
      SocketAddress sa;

      if (conParams.useSharedMemory)
        sa = new InetSocketAddress("127.0.0.1", conParams.port);
      else
        sa = new InetSocketAddress(conParams.host, conParams.port);
      socket.connect( sa, conParams.connectionTimeout*1000);}
    // Kerberos (GSS) connection
    else if (conParams.securityLevel > 0 && conParams.securityLevel < 4)
      socket = new com.cyvodex.jgss.GSSSocket (conParams.host, conParams.port, conParams.principalName, 
          conParams.securityLevel, conParams.username, conParams.password);
    // SSL connection
    else if (conParams.securityLevel == 10) {
      if(conParams.sslctx != null)
        socket = conParams.sslctx.getSocketFactory().createSocket(conParams.host, conParams.port);
      else{
        com.cyvodex.jsse.SSLSocketFactory sf = new com.cyvodex.jsse.SSLSocketFactory (conParams.sSLConfigName, conParams.keyRecoveryPassword);
        socket = sf.createSocket(conParams.host, conParams.port);
      }
    }
  }

  /** Establish a host-local connection over shared memory.
   *  On failure, fall back to TCP/IP.
   * */
  public void establishSHMSocket(){
    SharedMemorySocket shmSocket = null;
    try{
      //If irisInstallDir is not known yet, split it off the serverVersion string ("version|installDir").
      if(conInfo.irisInstallDir == null){
        // Splits at the first '|', e.g. "v|/inst" gives serverVersion "v" and installDir "/inst";
        // with no '|' the directory is "".
        Pattern pattern = Pattern.compile("^(.*?)\\|(.*)$");
        Matcher matcher = pattern.matcher(conInfo.serverVersion);
        boolean matches = matcher.find();
        conInfo.serverVersion = matches ? matcher.group(1) : conInfo.serverVersion;
        conInfo.irisInstallDir = matches ? matcher.group(2) : "";
      }
      // Instantiate the shared memory socket
      shmSocket = new SharedMemorySocket(conParams.host, conParams.namespace, conInfo.irisInstallDir, SharedMemoryType.JNI);
      conParams.writeToLog("Attempting to connect over shared memory");
      shmSocket.connect(conInfo.srvJobNumber, conParams.connectionTimeout);
      // The TCP socket is closed only after the SHM connect succeeds, so a failure leaves TCP
      // usable.
      socket.close(); // close tcp-ip socket - connected over shared memory instead
      socket = shmSocket; 
      inStream = shmSocket.getInputStream();
      outStream = shmSocket.getOutputStream();
    }catch(Exception ex){
      shmSocket = null;
      conParams.writeToLog(ex.getMessage());
      conParams.useSharedMemory = false;
      conParams.host = "localhost";
    }catch(Error er){
      shmSocket = null;
      conParams.writeToLog(er.getMessage());
      conParams.useSharedMemory = false;
      conParams.host = "localhost";
    }
    // Report whether we were able to connect over shared memory.
    conParams.writeToLog(((shmSocket == null) ? "Error connecting over shared memory, continuing over TCP/IP" : "Successfully connected over shared memory"));
  }



  /** Close the connection. Errors are ignored; this is a best effort.
   */
  void close(){
    close(false);
  }

  /** Close the connection. Errors are ignored; this is a best effort.
   */
  void close(boolean skipDC)
  {
    try
    {
      // The disconnect is skipped when asked or when the socket is not connected; the socket is
      // still closed below.
      if (!skipDC && socket != null && socket.isConnected())
      {
        outStream.write( dcHeader.hBuffer, 0, 14); // send disconnect
        LogFileStream lf = conParams.getLogFile ();
        if (lf != null) lf.dump (dcHeader, LogFileStream.LOG_SENT, conInfo.srvJobNumber, hashCode());
      }
    }
    catch (Exception e) {}
    try{
      socket.close();
    }catch(Exception e) {} // ignore 
    socket = null;
    // The device cannot be reused after close, because conParams is cleared.
    conParams = null;
  }
  
  /** true if this uses shared memory */
  boolean isSHMSocket ()
  {
    return socket instanceof SharedMemorySocket;
  }

  /** Send a connect-level ping to the server.
   */
  boolean ping() throws SQLException{
    try{
      // Write ping message
      LogFileStream lf = conParams.getLogFile ();
      outStream.write( pingHeader.hBuffer, 0, 14 );              // send the ping request
      if (lf != null) lf.dump (pingHeader, LogFileStream.LOG_SENT, conInfo.srvJobNumber, hashCode());

      // Read ping response
      MessageHeader recvHeader = new MessageHeader ();
      int len=inStream.read(recvHeader.hBuffer);
      if(len < 14 || recvHeader.getError() != 0)
        return false;
      if (lf != null) lf.dump (recvHeader, LogFileStream.LOG_RECEIVED, conInfo.srvJobNumber, hashCode());

    }catch(IOException ex){ 
      return false;
    }
    
    return true;
  }
  boolean resetConnection()
    throws SQLException
  {
    if (!needsReset) return false;
    try
    {
      // Returns false without sending anything unless the device was marked for reset.
      outStream.write (resetConnBuffer, 0, 19);
      LogFileStream lf = conParams.getLogFile ();
      if (lf != null) lf.dump (resetConnBuffer, 0, 19, LogFileStream.LOG_SENT, null, conInfo.srvJobNumber, hashCode ());

      // After a reset the read timeout goes back to the network timeout rather than the connection
      // timeout.
      setSoTimeout (conParams.networkTimeout);
    } catch (IOException e) { return false; }
    // clear the reset flag
    needsReset = false;
    return true;
  }

  /** Calculate the number of seconds that have elapsed
   * @param time for how long to check elapsed time
   * @return true if time seconds have elapsed
   */
  boolean hasElapsed(int time){
    // Whole seconds, strictly greater: with a start of 100 and a limit of 5, this is true only
    // from 106.
    return (System.currentTimeMillis()/1000 - startTime) > time;
  }

  String getLicenseIP ()
    throws IOException
  {
    return socket.getLocalAddress().getHostAddress();
  }

  void setSoTimeout(int milliseconds)
    throws SQLException
  {
    try
    {
      if (socket != null) socket.setSoTimeout(milliseconds);
    }
    catch(SocketException e)
    {
      throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
    }
  }
  
  
  public int getSoTimeout() throws SQLException{
    try{ return  socket.getSoTimeout();
    }
    catch (SocketException e) { throw new SQLException ("Communication link failure: "+e.getMessage(), "08S01", 461); }
    
  }
  
  boolean isActive()
    throws IOException
  {
    throw new IOException("Not Implemented");
  }
  
  public InputStream getInputStream(){
    return inStream;
  }
  
  public OutputStream getOutputStream(){
    return outStream;
  }

}
