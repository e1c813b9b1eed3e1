/*
 * Holds one row's field values as an object array, plus an offset that PipeJDBC uses as the row's
 * slot in a results array.
 */
package com.cyvodex.sqf;

public final class ISCRecord { 
	public ISCRecord(int width) {
		assert width >= 0;
		fields = new Object[width];
	}
	
	public ISCRecord(Object... values) { 
		assert values != null;
		fields = values;
	}
	
	@Override
	public String toString() {
		
		final int  maxchars = 50;
		StringBuilder  s = new StringBuilder(maxchars);
		
		for (Object o : fields) {
			if (s.length() > 0)
				s.append(',');
			s.append(o);
			// Once the text passes 50 characters it is cut to 50, with the last one replaced by an
			// ellipsis.
			if (s.length() > maxchars) {
				s.setCharAt(maxchars-1, '\u2026'); 
				s.setLength(maxchars);
				break;
			}
		}
		
		return s.toString();
	}
	
	public int offset;
	public final Object[] fields;
}
