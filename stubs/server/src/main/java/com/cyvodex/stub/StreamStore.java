package com.cyvodex.stub;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the server's streams behind the stream tags, per session: each CLOB or BLOB value
 * a row sends becomes a stream with its own handle, and SB/SM store the stream parameters the
 * client sends ahead of a statement (a handle in a LONGVARCHAR or LONGVARBINARY parameter stands
 * for the stream's data). A handle is the 8-bit text "\001S" + a number. Bodies (elements unless
 * "raw"; the statement id is echoed):
 * <ul>
 * <li>SS handle: int size, and the read position goes back to the start; 403 for no stream.
 * <li>JS handle, int len: raw, the next len units from the read position (403 for no stream).
 * <li>GB handle, long pos, int len: raw, len units from pos (1-based).
 * <li>GP handle, long start, pattern: long position (1-based) of the pattern from start, or -1.
 * <li>SZ handle, long pos (0-based), int len, raw len bytes: writes them at pos; int units written.
 * <li>SX handle, long len: truncates to len units. SR handle: acknowledged (empty).
 * <li>SB / SM (0 for a new stream, or the handle), raw int count of units, raw data to the end of
 * the body: appends; the handle. CS handle: drops the stream, no reply.
 * </ul>
 * A binary stream's unit is a byte. A character stream's unit is a char: JS sends it as UTF-16LE,
 * GB as UTF-8, and GP, SZ and SM data come as UTF-8.
 */
final class StreamStore {
	private static final class Data {
		final boolean binary;
		/** a binary stream holds one char per byte */
		final StringBuilder text;
		int pos;

		Data(boolean binary, String text) {
			this.binary = binary;
			this.text = new StringBuilder(text);
		}

		byte[] bytes(String s, Charset charset) {
			return s.getBytes(binary ? StandardCharsets.ISO_8859_1 : charset);
		}

		String text(byte[] b) {
			return new String(b, binary ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
		}
	}

	private final Map<String, Data> streams = new HashMap<String, Data>();
	private int next = 1;

	private String create(boolean binary, String text) {
		String handle = "\001S" + next++;
		streams.put(handle, new Data(binary, text));
		return handle;
	}

	/** A CLOB or BLOB column value as a row sends it: the handle of a new stream, null for NULL. */
	Object rowValue(ResultSet rs, int i, int type) throws SQLException {
		if (type == Types.BLOB) {
			byte[] b = rs.getBytes(i);
			return b == null ? null : create(true, new String(b, StandardCharsets.ISO_8859_1));
		}
		String s = rs.getString(i);
		return s == null ? null : create(false, s);
	}

	/** A parameter value to bind: a stream handle in a stream parameter gives the stream's data. */
	Object bound(int type, Object v) {
		if ((type != Types.LONGVARCHAR && type != Types.LONGVARBINARY) || !(v instanceof byte[] || v instanceof String))
			return v;
		Data d = streams.get(ListCodec.text(v));
		if (d == null)
			return v;
		return d.binary ? d.text.toString().getBytes(StandardCharsets.ISO_8859_1) : d.text.toString();
	}

	/** The error field to reply with, NativeSession.NOT_HANDLED or NativeSession.NO_REPLY. */
	int dispatch(String tag, ListCodec.Reader r, ListCodec.Writer w) throws SQLException {
		switch (tag) {
			case "SB":
			case "SM":
				w.add(store(tag.equals("SB"), r));
				return 0;
			case "SS": case "JS": case "GB": case "GP": case "SZ": case "SX": case "SR": case "CS":
				break;
			default:
				return NativeSession.NOT_HANDLED;
		}
		String handle = ListCodec.text(r.next());
		if (tag.equals("CS")) {
			streams.remove(handle);
			return NativeSession.NO_REPLY;
		}
		Data d = streams.get(handle);
		if (d == null && (tag.equals("SS") || tag.equals("JS") || tag.equals("GB")))
			return 403;
		if (d == null)
			throw new SQLException("Stream " + handle + " does not exist");
		switch (tag) {
			case "SS":
				d.pos = 0;
				w.add(d.text.length());
				break;
			case "JS": {
				int len = r.nextInt();
				String part = d.text.substring(d.pos, Math.min(d.text.length(), d.pos + len));
				d.pos += part.length();
				w.raw(d.bytes(part, StandardCharsets.UTF_16LE));
				break;
			}
			case "GB": {
				int from = (int) Math.min(d.text.length(), Math.max(0, NativeSession.number(r.next()).longValue() - 1));
				int len = r.nextInt();
				w.raw(d.bytes(d.text.substring(from, Math.min(d.text.length(), from + len)), StandardCharsets.UTF_8));
				break;
			}
			case "GP": {
				long start = NativeSession.number(r.next()).longValue();
				Object pattern = r.next();
				int at = d.text.indexOf(pattern instanceof byte[] ? d.text((byte[]) pattern) : ListCodec.text(pattern), (int) Math.max(0, start - 1));
				w.add(at < 0 ? -1 : at + 1);
				break;
			}
			case "SZ": {
				int pos = r.nextInt();
				int len = r.nextInt();
				String s = d.text(Arrays.copyOfRange(r.buf, r.pos, r.pos + len));
				if (pos > d.text.length())
					throw new SQLException("Position " + (pos + 1) + " is past the end of the stream (" + d.text.length() + ")");
				d.text.replace(pos, Math.min(d.text.length(), pos + s.length()), s);
				w.add(s.length());
				break;
			}
			case "SX": {
				int len = r.nextInt();
				if (len < d.text.length())
					d.text.setLength(len);
				break;
			}
			default: // SR: nothing is locked for reading
				break;
		}
		return 0;
	}

	private String store(boolean binary, ListCodec.Reader r) throws SQLException {
		Object h = r.next();
		// a raw count of units follows; the data runs to the end of the body
		byte[] data = Arrays.copyOfRange(r.buf, r.pos + 4, r.end);
		String handle = h instanceof Number ? create(binary, "") : ListCodec.text(h);
		Data d = streams.get(handle);
		if (d == null)
			throw new SQLException("Stream " + handle + " does not exist");
		d.text.append(d.text(data));
		return handle;
	}
}
