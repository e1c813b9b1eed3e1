package com.cyvodex.jdbc;

import java.util.ArrayList;

/**
 * A statement parameter and its bound values, one per parameter set. values and extras (the
 * Calendar or scale given with each value) always have the same length, and at least one slot, so
 * that a parameter sent as DEFAULT or left unbound still has a first value.
 */
class Parameter extends Descriptor {
	enum ParameterMode { UNKNOWN, INPUT, INPUT_OUTPUT, OUTPUT, DEFAULT_PARAMETER, REPLACED_LITERAL }

	ParameterMode mode = ParameterMode.UNKNOWN;
	boolean bound;
	ArrayList<Object> values = new ArrayList<Object>();
	ArrayList<Object> extras = new ArrayList<Object>();
	/** the value of a named execution parameter */
	Object value;
	/** how setParameter treats a value that is too long: 0 rejects it, 1 cuts it */
	int truncate;
	Object minVal;
	Object maxVal;
	/** where the value of this parameter lies in the output list, -1 if it has none */
	int listOffset = -1;

	Parameter() {
		// One empty slot from the start, so values.get(0) exists before any bind.
		values.add(null);
		extras.add(null);
	}

	/** A copy of the description, without bound values unless withValues. */
	Parameter(Parameter p, boolean withValues) {
		type = p.type;
		precision = p.precision;
		scale = p.scale;
		nullable = p.nullable;
		name = p.name;
		truncate = p.truncate;
		minVal = p.minVal;
		maxVal = p.maxVal;
		// A replaced literal always keeps its mode and values, since the user cannot bind it
		// again.
		if (withValues || p.mode == ParameterMode.REPLACED_LITERAL) {
			mode = p.mode;
			bound = p.bound;
			values.addAll(p.values);
			extras.addAll(p.extras);
		} else {
			values.add(null);
			extras.add(null);
		}
	}

	/**
	 * Binds a value to parameter set number set; an ArrayList binds one value per set. An output
	 * parameter that gets a value becomes INPUT_OUTPUT.
	 */
	void bind(Object obj, Object extra, int set) {
		if (obj instanceof ArrayList) {
			// An ArrayList replaces every set at once, copied, and each value gets the same extra.
			values = new ArrayList<Object>((ArrayList<?>) obj);
			extras = new ArrayList<Object>();
			for (int i = 0; i < values.size(); i++)
				extras.add(extra);
		} else if (set < values.size()) {
			values.set(set, obj);
			extras.set(set, extra);
		} else {
			// A set at or past the end is appended, so sets must be bound in order to land at
			// their own index.
			values.add(obj);
			extras.add(extra);
		}
		// OUTPUT and INPUT_OUTPUT become INPUT_OUTPUT; every other mode becomes INPUT.
		mode = (mode == ParameterMode.OUTPUT || mode == ParameterMode.INPUT_OUTPUT) ? ParameterMode.INPUT_OUTPUT : ParameterMode.INPUT;
		bound = true;
	}

	/** Drops the bound values, keeping one empty slot. */
	void unbind() {
		values.clear();
		extras.clear();
		values.add(null);
		extras.add(null);
		// A replaced literal keeps its mode, so it stays out of the user ordinals.
		if (mode != ParameterMode.REPLACED_LITERAL)
			mode = ParameterMode.UNKNOWN;
		bound = false;
		value = null;
	}
}
