package com.cyvodex.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the database server's stored procedures, the class methods it projects to SQL,
 * that a client calls with CALL (SP, then SU or SQ; DS). A stand-in cannot run server code; it
 * serves these, computing their results here or from the namespace's H2 database:
 * <ul>
 * <li>Sample.Divide(IN a INTEGER, IN b INTEGER, OUT quotient INTEGER, INOUT remainder INTEGER):
 * divides a plus the remainder passed in (one carried from an earlier division; null counts 0)
 * by b: the integer quotient and the new remainder, both null when a or b is null.
 * <li>Sample.PeopleOlder(IN age INTEGER, OUT people): people is a result set (type -51) of the
 * Name and Age of the rows of table Sample.Person older than age, by name.
 * <li>Sample.PeopleFrom(IN minAge INTEGER, OUT averageAge DOUBLE): a query; its rows are the Name
 * and Age of the people at least minAge years old, oldest first, and averageAge their average age.
 * </ul>
 * The arguments of the CALL are ? markers or number, string and NULL literals; trailing ones may
 * be left out (null). The client's parameters are the markers: their info gives the procedure
 * parameter's name and mode (1 in, 2 in/out, 4 out), and a call gives one output value per
 * marker, null for an IN parameter. An output value that is a result set is a ResultSet, which
 * DatabaseServer keeps under an oref.
 */
final class StoredProcedures {
	private static final int IN = 1;
	private static final int INOUT = 2;
	private static final int OUT = 4;
	/** the parameter type of an output result set */
	private static final int RESULT_SET = -51;

	private static final class Param {
		final String name;
		final int mode;
		final int type;
		final int precision;

		Param(String name, int mode, int type, int precision) {
			this.name = name;
			this.mode = mode;
			this.type = type;
			this.precision = precision;
		}
	}

	private static final class Procedure {
		final String name;
		/** 0 update, 1 query */
		final int kind;
		final Param[] params;

		Procedure(String name, int kind, Param... params) {
			this.name = name;
			this.kind = kind;
			this.params = params;
		}
	}

	private static final Procedure[] PROCEDURES = {
		new Procedure("Sample.Divide", 0, new Param("a", IN, Types.INTEGER, 10), new Param("b", IN, Types.INTEGER, 10),
				new Param("quotient", OUT, Types.INTEGER, 10), new Param("remainder", INOUT, Types.INTEGER, 10)),
		new Procedure("Sample.PeopleOlder", 0, new Param("age", IN, Types.INTEGER, 10), new Param("people", OUT, RESULT_SET, 0)),
		new Procedure("Sample.PeopleFrom", 1, new Param("minAge", IN, Types.INTEGER, 10), new Param("averageAge", OUT, Types.DOUBLE, 15)),
	};

	private static final Pattern CALL = Pattern.compile("\\s*CALL\\s+([\\w.%]+)\\s*\\((.*)\\)\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private StoredProcedures() {
	}

	/** The call that sql makes of one of these procedures; null when it names none. */
	static Call of(String sql, boolean returnValue) throws SQLException {
		Matcher m = CALL.matcher(sql);
		if (!m.matches())
			return null;
		for (Procedure p : PROCEDURES) {
			if (!p.name.equalsIgnoreCase(m.group(1)))
				continue;
			if (returnValue)
				throw new SQLException("Procedure " + p.name + " returns no value", "42000");
			return new Call(p, arguments(m.group(2)));
		}
		return null;
	}

	/** The arguments of a CALL, split at the commas outside string literals. */
	private static List<String> arguments(String text) {
		List<String> args = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\'') {
				quoted = !quoted;
			} else if (ch == ',' && !quoted) {
				args.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		if (!text.trim().isEmpty())
			args.add(text.substring(start).trim());
		return args;
	}

	/** A query whose statement closes with its result set. */
	private static ResultSet query(Connection db, String sql, Object arg) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		ps.setObject(1, arg);
		ps.closeOnCompletion();
		return ps.executeQuery();
	}

	/** A CALL of one of the procedures, with its arguments. */
	static final class Call {
		private final Procedure procedure;
		/** per procedure parameter: the number of its marker, -1 for a literal or a left out argument */
		private final int[] marker;
		private final Object[] literal;
		private int markers;
		/** the rows of the last run of a query; null for an update */
		ResultSet rows;

		private Call(Procedure procedure, List<String> args) throws SQLException {
			this.procedure = procedure;
			marker = new int[procedure.params.length];
			literal = new Object[marker.length];
			if (args.size() > marker.length)
				throw new SQLException("Procedure " + procedure.name + " takes " + marker.length + " arguments", "42000");
			for (int i = 0; i < marker.length; i++) {
				String a = i < args.size() ? args.get(i) : "NULL";
				marker[i] = a.equals("?") ? markers++ : -1;
				if (a.startsWith("'"))
					literal[i] = a.substring(1, a.length() - 1).replace("''", "'");
				else if (!a.equals("?") && !a.equalsIgnoreCase("NULL"))
					literal[i] = new BigDecimal(a);
			}
		}

		/** SP reply: int kind, then parameter info with names and modes, one per marker. */
		void describe(ListCodec.Writer w) {
			w.add(procedure.kind);
			w.add(markers);
			for (int i = 0; i < marker.length; i++) {
				Param p = procedure.params[i];
				if (marker[i] >= 0)
					w.add(p.type).add(p.precision).add(0).add(1).add(p.name).add(p.mode);
			}
		}

		/** Runs the procedure with the markers' values; gives the output value of each marker. */
		Object[] run(Connection db, List<Object> values) throws SQLException {
			Object[] a = new Object[marker.length];
			for (int i = 0; i < a.length; i++) {
				Object v = marker[i] >= 0 ? values.get(marker[i]) : literal[i];
				a[i] = v == null || v == ListCodec.UNDEFINED ? null : procedure.params[i].type == Types.INTEGER ? NativeSession.number(v) : v;
			}
			rows = null;
			switch (procedure.name) {
				case "Sample.Divide": {
					if (a[0] == null || a[1] == null) {
						a[2] = null;
						a[3] = null;
						break;
					}
					BigDecimal carried = a[3] == null ? BigDecimal.ZERO : (BigDecimal) a[3];
					BigDecimal[] qr = ((BigDecimal) a[0]).add(carried).divideAndRemainder((BigDecimal) a[1]);
					a[2] = NativeSession.canonical(qr[0]);
					a[3] = NativeSession.canonical(qr[1]);
					break;
				}
				case "Sample.PeopleOlder":
					a[1] = query(db, "SELECT Name, Age FROM Sample.Person WHERE Age > ? ORDER BY Name", a[0]);
					break;
				case "Sample.PeopleFrom":
					try (ResultSet avg = query(db, "SELECT AVG(Age) FROM Sample.Person WHERE Age >= ?", a[0])) {
						avg.next();
						a[1] = avg.getObject(1);
					}
					rows = query(db, "SELECT Name, Age FROM Sample.Person WHERE Age >= ? ORDER BY Age DESC, Name", a[0]);
					break;
			}
			Object[] out = new Object[markers];
			for (int i = 0; i < marker.length; i++)
				if (marker[i] >= 0 && procedure.params[i].mode != IN)
					out[marker[i]] = a[i];
			return out;
		}
	}
}
