package com.cyvodex.jgss;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A TCP connection secured with Kerberos through the JDK's GSS-API, for connection security
 * levels 1 (authentication), 2 (packet integrity) and 3 (encryption).
 *
 * <p>The client logs in to Kerberos with the user and password when both are given, else takes
 * the default credentials (the ticket cache), and establishes a context with the service
 * principal, requesting mutual authentication.
 *
 * <p>Framing on the socket: a token is a 4-byte big-endian length followed by that many bytes.
 * <ul>
 * <li>Context establishment: the client sends its first initSecContext token; as long as its
 *     context is not established, the server replies with its acceptSecContext token and the
 *     client answers with the next initSecContext token. The exchange ends with the server's
 *     token that completes the mutual authentication.</li>
 * <li>Level 1: after that the connection carries plain bytes.</li>
 * <li>Levels 2 and 3: after that every token, both ways, is a GSS wrap token (QOP 0;
 *     confidentiality off at level 2, on at level 3) holding the next piece of the byte stream.
 *     The client sends each write as one token; a receiver concatenates the unwrapped pieces, so
 *     pieces need not match messages.</li>
 * </ul>
 */
public class GSSSocket extends Socket {

  private static final String KRB5_MECHANISM = "1.2.840.113554.1.2.2";

  private static final String KRB5_PRINCIPAL_NAME = "1.2.840.113554.1.2.2.1";

  private final int level;
  private final DataInputStream rawIn;
  private final DataOutputStream rawOut;
  private final GSSContext context;
  private final InputStream in;
  private final OutputStream out;

  /**
   * level must be 1 to 3. The whole context exchange runs here, so a constructed socket is already
   * authenticated; on any failure the socket is closed and the error rethrown.
   */
  public GSSSocket(String host, int port, String principal, int level, String user,
                   String password) throws IOException {
    if (level < 1 || level > 3) {
      throw new IllegalArgumentException("Invalid Kerberos security level: " + level);
    }
    this.level = level;
    try {
      // No timeout is given, so the connect waits as long as the operating system allows.
      connect(new InetSocketAddress(host, port));
      rawIn = new DataInputStream(super.getInputStream());
      // Buffered so that a token's length and body go out together; writeToken flushes after each
      // token, so nothing is left buffered when level 1 switches to the plain stream.
      rawOut = new DataOutputStream(new BufferedOutputStream(super.getOutputStream()));
      context = establish(principal, user, password);
    } catch (IOException | RuntimeException e) {
      // context is still unassigned here, so close only closes the socket.
      close();
      throw e;
    }
    in = level == 1 ? super.getInputStream() : new UnwrapInputStream();
    out = level == 1 ? super.getOutputStream() : new WrapOutputStream();
  }

  private GSSContext establish(String principal, String user, String password)
      throws IOException {
    try {
      // Both user and password must be non-empty to be used; otherwise the ticket cache is used.
      boolean given = user != null && !user.isEmpty() && password != null && !password.isEmpty();
      Subject subject = login(given ? user : null, given ? password : null);
      // Runs the exchange as the logged-in subject, so the JDK's Kerberos provider finds that
      // login's credentials.
      return Subject.doAs(subject,
          (PrivilegedExceptionAction<GSSContext>) () -> initContext(principal));
    } catch (LoginException e) {
      throw new IOException("Kerberos login failed: " + e.getMessage(), e);
    } catch (PrivilegedActionException e) {
      // doAs wraps checked exceptions: an IOException from the exchange is rethrown unchanged, a
      // GSSException or any other becomes an IOException.
      Exception cause = e.getException();
      if (cause instanceof IOException) {
        throw (IOException) cause;
      }
      throw new IOException("Kerberos authentication failed: " + cause.getMessage(), cause);
    }
  }

  /**
   * Logs in through Krb5LoginModule: with the user and password, or without them from the
   * ticket cache, never prompting.
   */
  private static Subject login(String user, String password) throws LoginException {
    // Without a user, the module reads the ticket cache and must not prompt; with one, the handler
    // below supplies name and password.
    Map<String, String> options = user == null
        ? Map.of("useTicketCache", "true", "doNotPrompt", "true")
        : Map.of();
    Configuration config = new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry(
            "com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
      }
    };
    // Only name and password callbacks are answered; any other kind fails the login.
    CallbackHandler handler = (Callback[] callbacks) -> {
      for (Callback callback : callbacks) {
        if (callback instanceof NameCallback) {
          ((NameCallback) callback).setName(user);
        } else if (callback instanceof PasswordCallback) {
          ((PasswordCallback) callback).setPassword(password.toCharArray());
        } else {
          throw new UnsupportedCallbackException(callback);
        }
      }
    };
    // The configuration is passed in directly, so no JAAS login configuration file is consulted
    // for this entry name.
    LoginContext login = new LoginContext("GSSSocket", new Subject(), handler, config);
    login.login();
    return login.getSubject();
  }

  private GSSContext initContext(String principal) throws GSSException, IOException {
    GSSManager manager = GSSManager.getInstance();
    GSSContext ctx = manager.createContext(
        manager.createName(principal, new Oid(KRB5_PRINCIPAL_NAME)),
        new Oid(KRB5_MECHANISM), null, GSSContext.DEFAULT_LIFETIME);
    // Integrity is requested from level 2 and confidentiality only at level 3; what was granted is
    // checked once the context is established.
    ctx.requestMutualAuth(true);
    ctx.requestInteg(level >= 2);
    ctx.requestConf(level == 3);
    // Starts with an empty input token; initSecContext may return null when it has nothing to
    // send, and then nothing is written.
    byte[] token = new byte[0];
    while (true) {
      token = ctx.initSecContext(token, 0, token.length);
      if (token != null) {
        writeToken(token);
      }
      // Checked after sending, so a token produced by the call that completes the context still
      // reaches the server.
      if (ctx.isEstablished()) {
        break;
      }
      token = readToken();
      if (token == null) {
        throw new EOFException("Connection closed during Kerberos authentication");
      }
    }
    // The mechanism may grant less than was requested; the connection is refused rather than run
    // at a lower level.
    if ((level >= 2 && !ctx.getIntegState()) || (level == 3 && !ctx.getConfState())) {
      ctx.dispose();
      throw new IOException("Kerberos context does not support security level " + level);
    }
    return ctx;
  }

  private void writeToken(byte[] token) throws IOException {
    // Locked on rawOut so that a token's length and body are never interleaved with another
    // writer's.
    synchronized (rawOut) {
      rawOut.writeInt(token.length);
      rawOut.write(token);
      rawOut.flush();
    }
  }

  /** The next token, or null at the end of the stream before its length. */
  private byte[] readToken() throws IOException {
    // Only end of stream before the first length byte counts as a clean end; an end inside the
    // length or body throws EOFException.
    int first = rawIn.read();
    if (first < 0) {
      return null;
    }
    // Big-endian: bytes 00 00 01 00 give 256. A first byte of 0x80 or more makes the length
    // negative, which is rejected.
    int length = first << 24 | rawIn.readUnsignedByte() << 16 | rawIn.readUnsignedShort();
    if (length < 0) {
      throw new IOException("Invalid token length " + length);
    }
    byte[] token = new byte[length];
    rawIn.readFully(token);
    return token;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Throws once the socket is closed; otherwise it returns the same stream on every call.
    if (isClosed()) {
      throw new SocketException("Socket is closed");
    }
    return in;
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    if (isClosed()) {
      throw new SocketException("Socket is closed");
    }
    return out;
  }

  /** Closes the connection and clears the context's keys. */
  @Override
  public synchronized void close() throws IOException {
    // The socket is closed before the context is disposed; a dispose failure is ignored because
    // the connection is already gone.
    super.close();
    if (context != null) {
      try {
        context.dispose();
      } catch (GSSException e) {
        // nothing left to release
      }
    }
  }

  /** Unwraps the server's tokens; reads are served from the last unwrapped piece. */
  private final class UnwrapInputStream extends InputStream {

    /**
     * Starts empty, so the first read pulls a token; pos == buf.length means the current piece is
     * used up.
     */
    private byte[] buf = new byte[0];
    private int pos;

    @Override
    public synchronized int read() throws IOException {
      // & 0xff gives 0 to 255, as InputStream requires, instead of a negative byte.
      return fill() ? buf[pos++] & 0xff : -1;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
      Objects.checkFromIndexSize(off, len, b.length);
      // A zero-length read returns 0 without reading a token.
      if (len == 0) {
        return 0;
      }
      if (!fill()) {
        return -1;
      }
      // Returns at most what is left of the current piece: a 100-byte piece read with len 60 gives
      // 60, then 40.
      int n = Math.min(len, buf.length - pos);
      System.arraycopy(buf, pos, b, off, n);
      pos += n;
      return n;
    }

    @Override
    public synchronized int available() {
      // Counts only bytes already unwrapped, without touching the socket, so it is 0 between
      // pieces.
      return buf.length - pos;
    }

    // Reads tokens until one holds data; false at the end of the stream.
    private boolean fill() throws IOException {
      // A loop, because a token may unwrap to zero bytes.
      while (pos == buf.length) {
        byte[] token = readToken();
        if (token == null) {
          return false;
        }
        // unwrap fills prop with the token's QOP and privacy state.
        MessageProp prop = new MessageProp(0, false);
        try {
          buf = context.unwrap(token, 0, token.length, prop);
        } catch (GSSException e) {
          throw new IOException("Kerberos unwrap failed: " + e.getMessage(), e);
        }
        pos = 0;
        // At level 3 a piece without confidentiality is refused, even though it passed unwrap.
        if (level == 3 && !prop.getPrivacy()) {
          throw new IOException("Unencrypted message at security level 3");
        }
      }
      return true;
    }
  }

  /** Sends each write as one wrap token. */
  private final class WrapOutputStream extends OutputStream {

    @Override
    public void write(int b) throws IOException {
      // A single byte becomes a token of its own, with a full token's overhead.
      write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
      Objects.checkFromIndexSize(off, len, b.length);
      // Zero-length writes send nothing, so the server never gets an empty token from here.
      if (len == 0) {
        return;
      }
      try {
        // Confidentiality is requested only at level 3; the token is written and flushed before
        // write returns.
        writeToken(context.wrap(b, off, len, new MessageProp(0, level == 3)));
      } catch (GSSException e) {
        throw new IOException("Kerberos wrap failed: " + e.getMessage(), e);
      }
    }
  }
}
