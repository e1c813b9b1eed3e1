/*
 * Ignores record contents and hands out factor ordinals in rotation, starting at a random one.
 */
package com.cyvodex.sqf;

import java.util.List;
import java.util.Random;

public class RoundRobinSharder extends AbstractSharder {

	public RoundRobinSharder(List<Factor> factors, int[] fields, int[] bounds,
			int[] map, String query, Address addr) {
		super(factors, fields, bounds, map, query, addr);	
	}
	
	@Override
	public synchronized int getFactor(ISCRecord record) {
		// Synchronized so the check, reset and increment of m_next happen as one step per call.
		if (m_next == m_size)
			m_next = 0;
		return m_next++;
	}
	
	@Override
	void dump(StringBuilder sb) {
		dump(sb, "method ", "round-robbin");
		super.dump(sb);
	}
	
	int m_size = m_factors.size();
	/**
	 * Field initializers run after the base constructor sets m_factors; an empty factor list makes
	 * nextInt throw.
	 */
	int m_next = new Random().nextInt(m_size);
	
}
