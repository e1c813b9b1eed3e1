/*
 * Routes a record by the integer value of its single key field: the id selects a fixed-size range,
 * and a per-range table gives the factor.
 */
package com.cyvodex.sqf;

import java.sql.SQLException;
import java.util.List;

public class ForeignIdSharder extends AbstractSharder {

	public ForeignIdSharder(ForeignIdInfo info, List<Factor> factors, 
			int[] fields, int[] bounds, int[] map, String query, Address addr) {
		super(factors, fields, bounds, map, query, addr);
		// Replaces the map handed to the base constructor with the range table carried by info.
		m_map = info.map();
		m_rangeSize = info.rangeSize();
		m_mapOwner = info.mapOwner();
	}
	
	@Override
	public int getFactor(ISCRecord record) throws SQLException {
		Object key = record.fields[m_fields[0]];	
		if (key == null)
			throw new SQLException("Shard key is null");
		// A key whose text is not an integer makes valueOf throw NumberFormatException rather than
		// SQLException.
		Integer fld = Integer.valueOf(key.toString());
		// Example: rangeSize 1000 and id 2500 give range 3, so the factor ordinal is m_map[3] - 1.
		int range = (fld / m_rangeSize) + 1;
		// Negative ids and ids past the last loaded range are rejected.
		if (fld < 0 || range >= m_map.length)
			throw new SQLException("Shard key " + fld + " is outside any existing id range of " + m_mapOwner);
		return m_map[range] - 1;
	}
	
	@Override
	void dump(StringBuilder sb) {
		dump(sb, "method ", "foreign-id");
		super.dump(sb);
		dump(sb, "map ", m_map);
		dump(sb, "rangeSize ", m_rangeSize);
		dump(sb, "mapOwner ", m_mapOwner);
	}
	
	final int    m_rangeSize;
	final String m_mapOwner;
}
