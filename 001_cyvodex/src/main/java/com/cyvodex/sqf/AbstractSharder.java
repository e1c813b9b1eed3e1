/*
 * Base for the sharders that choose which factor serves a record: each subclass supplies
 * getFactor(ISCRecord), and the varargs overloads wrap key values in an ISCRecord, so key ordinals
 * index that array. getAddress turns the chosen ordinal into the address of that entry in the
 * factor list. toString collects dump output; subclasses extend it by overriding
 * dump(StringBuilder) and calling the base version.
 */
package com.cyvodex.sqf;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractSharder implements Sharder {

	public AbstractSharder(List<Factor> factors, int[] fields, int[] bounds,
			int[] map, String query, Address addr) {
		m_factors = factors;
		m_fields = fields;
		m_bounds = bounds;
		m_map = map;
		m_query = query;
		m_addr = addr;
	}
	
	@Override
	public Factor getProduct() {
		return new Factor(m_query, m_addr);
	}

	@Override 
	public int getFactor(Object... keyValues) throws SQLException  {
		ISCRecord record = new ISCRecord(keyValues);
		return getFactor(record);
	}
	
	@Override
	public Address getAddress(ISCRecord record) throws SQLException {
		int i = getFactor(record);
		return m_factors.get(i).address;
	}
		
	@Override
	public Address getAddress(Object ... keyValues) throws SQLException { 
		ISCRecord record = new ISCRecord(keyValues);
		return getAddress(record);
	}

	@Override
	public List<Factor> getFactors() { 
		return m_factors; 
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(1024);
		dump(builder);
		return builder.toString();
	}
		
	void dump(StringBuilder sb, String key, Object val) {
		sb.append("\n " + key + " : " + val);
	}
	
	void dump(StringBuilder sb, String key, int[] val) {
		dump(sb, key, Arrays.toString(val)); 
	}
		
	void dump(StringBuilder sb) {
		dump(sb, "factors", m_factors);
	}
	
	List<Factor>   m_factors;
	int[]          m_fields;
	int[]          m_bounds;
	/**
	 * Not final, so a subclass constructor can replace the map after this constructor has stored
	 * it.
	 */
	int[]          m_map;
	String         m_query;
	Address		   m_addr;
}
