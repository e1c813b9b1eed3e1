package com.cyvodex.gateway;

import java.util.HashMap;
import java.util.Map;

/**
 * Name mapping for the proxy generator: Java types to server data type classes, and Java class
 * and member names to legal server names.
 */
public class TypeMap {

	/// A new, mutable map from Java type name to server data type class name. Types not in it
	/// are objects, handled through %ObjectHandle.
	public static Map<String,String> getIRISTypes() {
		// A fresh map on every call, so a caller may add or remove entries without changing what
		// other callers get.
		Map<String,String> types = new HashMap<String,String>();
		types.put("boolean", "%Boolean");
		types.put("java.lang.Boolean", "%Boolean");
		types.put("byte", "%Integer");
		types.put("java.lang.Byte", "%Integer");
		types.put("short", "%Integer");
		types.put("java.lang.Short", "%Integer");
		types.put("int", "%Integer");
		types.put("java.lang.Integer", "%Integer");
		types.put("long", "%Integer");
		types.put("java.lang.Long", "%Integer");
		types.put("java.math.BigInteger", "%Integer");
		types.put("float", "%Float");
		types.put("java.lang.Float", "%Float");
		types.put("double", "%Double");
		types.put("java.lang.Double", "%Double");
		types.put("java.math.BigDecimal", "%Numeric");
		types.put("char", "%String");
		types.put("java.lang.Character", "%String");
		types.put("java.lang.String", "%String");
		types.put("java.sql.Date", "%Date");
		types.put("java.sql.Time", "%Time");
		types.put("java.sql.Timestamp", "%TimeStamp");
		// "[B" is the name Class.getName() gives byte[], so byte arrays map to %Binary while other
		// arrays are handled as objects.
		types.put("[B", "%Binary");
		return types;
	}

	/// The server class name of the proxy for a Java class: the dotted name with the characters a
	/// server name cannot hold escaped as for members, e.g. "a.b.Outer$Inner" gives
	/// "a.b.Outerx24Inner".
	public static String getIRISClassName(String javaClassName) {
		return getIRISPropertyName(javaClassName);
	}

	/// A legal server member name for a Java name. Server names hold only ASCII letters and digits,
	/// so every other character a Java identifier may contain ('_', '$', non-ASCII letters) becomes
	/// "x" and its hexadecimal code: "MAX_VALUE" gives "MAXx5FVALUE". Other characters ('.', '[',
	/// ';' of type names) are kept.
	public static String getIRISPropertyName(String javaName) {
		// Escaping only makes the name longer, so the input length is a lower bound for the
		// capacity.
		StringBuilder name = new StringBuilder(javaName.length());
		for (int i = 0; i < javaName.length(); i++) {
			char c = javaName.charAt(i);
			// Only ASCII counts as kept, since Character.isJavaIdentifierPart also accepts letters
			// and digits of other scripts.
			boolean asciiLetterOrDigit = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
			if (!asciiLetterOrDigit && Character.isJavaIdentifierPart(c)) {
				// Hex digits are not padded: '$' gives "x24", 'é' gives "xE9", and a char above
				// 0xFFF gives four digits.
				name.append('x').append(Integer.toHexString(c).toUpperCase());
			} else {
				name.append(c);
			}
		}
		return name.toString();
	}
}
