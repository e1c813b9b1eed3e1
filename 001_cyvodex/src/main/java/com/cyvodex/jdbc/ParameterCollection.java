package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The parameters of a statement in SQL order. Literals the preparser replaced are parameters too,
 * but the user does not see them: user ordinals count only the other parameters (slot 0 is the
 * return value of a {?=call}).
 */
class ParameterCollection {
	private final ArrayList<Parameter> list = new ArrayList<Parameter>();
	/** true when a parameter was bound with an ArrayList of values, one per set */
	boolean arrayBound;
	/** true once a parameter was addressed by name */
	private boolean named;

	ParameterCollection() {
	}

	/** A copy of every parameter, with bound values only if withValues. */
	ParameterCollection(ParameterCollection source, boolean withValues) {
		for (Parameter p : source.list)
			list.add(new Parameter(p, withValues));
		// Without values, arrayBound is not carried over either.
		if (withValues)
			arrayBound = source.arrayBound;
	}

	int size() {
		return list.size();
	}

	void add(Parameter p) {
		list.add(p);
	}

	Parameter get(int index) {
		return list.get(index);
	}

	Parameter get(String name) throws SQLException {
		return list.get(getParameterIndex(name));
	}

	boolean hasNamedParameters() {
		return named;
	}

	int userParametersSize() {
		// Replaced literals are not counted.
		int n = 0;
		for (Parameter p : list)
			if (p.mode != Parameter.ParameterMode.REPLACED_LITERAL)
				n++;
		return n;
	}

	/** The slot of user parameter number i (1-based). */
	int getUserParameterIndex(int i) throws SQLException {
		int n = 0;
		// With slots [literal, p, literal, q], user parameter 2 is slot 3.
		for (int slot = 0; slot < list.size(); slot++)
			if (list.get(slot).mode != Parameter.ParameterMode.REPLACED_LITERAL && ++n == i)
				return slot;
		throw new SQLException("Invalid parameter index: " + i, "S1093", 466);
	}

	Parameter getUserParameter(int i) throws SQLException {
		return list.get(getUserParameterIndex(i));
	}

	int getParameterIndex(String name) throws SQLException {
		// The collection counts as named from the first lookup on, even one that fails.
		named = true;
		// Names match regardless of case; the first matching slot wins.
		for (int slot = 0; slot < list.size(); slot++)
			if (name.equalsIgnoreCase(list.get(slot).name))
				return slot;
		throw new SQLException("Invalid parameter name: " + name, "S1093", 466);
	}

	/** The user number (1-based) of the named parameter. */
	int getUserParameterNumber(String name) throws SQLException {
		int slot = getParameterIndex(name);
		// Counts user parameters up to and including the slot: in [literal, p, q], q is number 2.
		int n = 0;
		for (int i = 0; i <= slot; i++)
			if (list.get(i).mode != Parameter.ParameterMode.REPLACED_LITERAL)
				n++;
		return n;
	}

	int getListOffset(int index) throws SQLException {
		int offset = list.get(index).listOffset;
		// The number in the message is the 1-based slot, replaced literals included, not the user
		// ordinal.
		if (offset < 0)
			throw new SQLException("Parameter " + (index + 1) + " is not an output parameter.", "S1093", 466);
		return offset;
	}

	int getListOffset(String name) throws SQLException {
		return getListOffset(getParameterIndex(name));
	}

	int getUserListOffset(int i) throws SQLException {
		return getListOffset(getUserParameterIndex(i));
	}
}
