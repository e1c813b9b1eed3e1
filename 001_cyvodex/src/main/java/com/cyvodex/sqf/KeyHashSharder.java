/*
 * Hashes the key fields with CRC32 into a bucket below m_maxhash, then maps the bucket to a factor
 * through m_map or the sorted bounds.
 */
package com.cyvodex.sqf;

import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class KeyHashSharder extends AbstractSharder {

	public KeyHashSharder(List<Factor> factors, int[] fields, int[] bounds,
			int[] map, String query, Address addr, int maxhash) {
		super(factors, fields, bounds, map, query, addr);
		m_maxhash = maxhash;
	}
		
	@Override
	public int getFactor(ISCRecord record) {
		CRC32 crc32 = new CRC32();
		for (int field : m_fields) {
			Object value = record.fields[field];
			String fld = value == null ? "" : value.toString(); 
			// Each value is upper-cased and loses trailing whitespace, then its leading 'x'
			// becomes a space, so the bytes hashed are a space plus that text; null hashes as a
			// lone space.
			fld = ("x" + fld.toUpperCase()).trim();
			fld = " " + fld.substring(1, fld.length());
			crc32.update(fld.getBytes());
		}
		
		int h =  (int) (crc32.getValue() % m_maxhash);
		
		if (m_map != null)
			return m_map[h];
		
		int index = Arrays.binarySearch(m_bounds, h);

		// Bounds hold each factor's first bucket in ascending order; a miss picks the factor
		// before the insertion point, e.g. bounds [0,1024,2048] and h 1500 give -3, so factor 1.
		return index < 0 ? -index - 2 : index;
	}
	
	@Override
	void dump(StringBuilder sb) {
		dump(sb, "method ", "key-hash");
		super.dump(sb);
		dump(sb, "fields ", m_fields);
		dump(sb, "bounds ", m_bounds);
	}
		
	int m_maxhash = 2048;
	
}
