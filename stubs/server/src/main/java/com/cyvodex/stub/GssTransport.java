package com.cyvodex.stub;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Stands in for the database server's side of the Kerberos connection security levels 1 to 3
 * (the driver's GSSSocket): it accepts the client's GSS-API context with the service principal's
 * key from a keytab and then carries the session's bytes at the level the client's context flags
 * show: plain at level 1 (no integrity), wrapped at 2 (integrity) and 3 (confidentiality).
 * Framing: each token is a 4-byte big-endian length and the token. The client's context tokens
 * are answered with the acceptor's until the context is established (the last answer completes
 * the mutual authentication); after that, at levels 2 and 3, every token is a wrap token holding
 * the next piece of the byte stream, one per write.
 */
final class GssTransport {
	private static final Oid KRB5;
	private static final Oid KRB5_PRINCIPAL_NAME;
	static {
		try {
			KRB5 = new Oid("1.2.840.113554.1.2.2");
			KRB5_PRINCIPAL_NAME = new Oid("1.2.840.113554.1.2.2.1");
		} catch (GSSException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final DataInputStream rawIn;
	private final DataOutputStream rawOut;
	private final GSSContext context;
	private final int level;
	private final InputStream in;
	private final OutputStream out;

	/** Logs the service principal in with its key from the keytab: the acceptor's credential. */
	static GSSCredential login(String principal, String keytab) throws IOException {
		Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab, "principal", principal,
				"storeKey", "true", "isInitiator", "false", "doNotPrompt", "true");
		Configuration config = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		};
		try {
			LoginContext login = new LoginContext("stand-in", new Subject(), null, config);
			login.login();
			GSSManager manager = GSSManager.getInstance();
			return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () -> manager.createCredential(
					manager.createName(principal, KRB5_PRINCIPAL_NAME), GSSCredential.INDEFINITE_LIFETIME, KRB5, GSSCredential.ACCEPT_ONLY));
		} catch (LoginException | PrivilegedActionException e) {
			throw new IOException("Kerberos login of " + principal + " failed: " + e.getMessage(), e);
		}
	}

	/** Accepts the client's context on the socket. */
	GssTransport(GSSCredential credential, Socket socket) throws IOException {
		rawIn = new DataInputStream(socket.getInputStream());
		rawOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		try {
			context = GSSManager.getInstance().createContext(credential);
			while (!context.isEstablished()) {
				byte[] token = readToken();
				if (token == null)
					throw new EOFException("client closed during Kerberos authentication");
				token = context.acceptSecContext(token, 0, token.length);
				if (token != null)
					writeToken(token);
			}
		} catch (GSSException e) {
			throw new IOException("Kerberos authentication failed: " + e.getMessage(), e);
		}
		level = context.getConfState() ? 3 : context.getIntegState() ? 2 : 1;
		in = level == 1 ? rawIn : new InputStream() {
			private byte[] piece = new byte[0];
			private int pos;

			@Override
			public int read() throws IOException {
				return fill() ? piece[pos++] & 0xFF : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0)
					return 0;
				if (!fill())
					return -1;
				int n = Math.min(len, piece.length - pos);
				System.arraycopy(piece, pos, b, off, n);
				pos += n;
				return n;
			}

			private boolean fill() throws IOException {
				while (pos == piece.length) {
					byte[] token = readToken();
					if (token == null)
						return false;
					try {
						piece = context.unwrap(token, 0, token.length, new MessageProp(0, false));
					} catch (GSSException e) {
						throw new IOException("Kerberos unwrap failed: " + e.getMessage(), e);
					}
					pos = 0;
				}
				return true;
			}
		};
		out = level == 1 ? rawOut : new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (len == 0)
					return;
				try {
					writeToken(context.wrap(b, off, len, new MessageProp(0, level == 3)));
				} catch (GSSException e) {
					throw new IOException("Kerberos wrap failed: " + e.getMessage(), e);
				}
			}
		};
	}

	InputStream getInputStream() {
		return in;
	}

	OutputStream getOutputStream() {
		return out;
	}

	/** The next token, or null at the end of the stream. */
	private byte[] readToken() throws IOException {
		int length;
		try {
			length = rawIn.readInt();
		} catch (EOFException e) {
			return null;
		}
		byte[] token = new byte[length];
		rawIn.readFully(token);
		return token;
	}

	private void writeToken(byte[] token) throws IOException {
		rawOut.writeInt(token.length);
		rawOut.write(token);
		rawOut.flush();
	}
}
