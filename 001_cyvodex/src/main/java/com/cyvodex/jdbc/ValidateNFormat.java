/*
 * Converts values between JDBC-side forms and the forms a server uses: boxed numbers become a
 * range-checked int, hex text becomes bytes, and dates, times and timestamps convert to and from
 * $horolog day or second counts and a biased POSIX microsecond count. Many time conversions share
 * one pattern: take a zone offset from the given Calendar, or from the default zone held in
 * s_TimeZone when the Calendar is null, add it to turn an instant into wall-clock units, and
 * subtract it to go back. Values below the CALENDAR_CHANGE_* thresholds skip offsets and go
 * through ISO text via Instant instead. The string parsers feed each other: the timestamp parser
 * splits its input and hands the pieces to the date, time, month-name and numeric converters.
 */
package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ValidateNFormat{
	// Type Reference
	final static byte ITEM_UNDEF	   = (byte)-1;
	final static byte ITEM_PLACEHOLDER =  (byte)0;
	final static byte ITEM_ASCII	   =  (byte)1;
	final static byte ITEM_UNICODE	   =  (byte)2;
	final static byte ITEM_XUNICODE	   =  (byte)3;
	final static byte ITEM_POSINT	   =  (byte)4;
	final static byte ITEM_NEGINT	   =  (byte)5;
	final static byte ITEM_POSNUM	   =  (byte)6;
	final static byte ITEM_NEGNUM      =  (byte)7;
	final static byte ITEM_DOUBLE      =  (byte)8;
	// Read-only values 
	final static long TWO_SIXTY		= 0x1000000000000000L;
	/**
	 * TWO_SIXTY is 2^60, the bias added to POSIX values; TWO_SIXTY_NEG sets the top four bits and
	 * TWO_SIXTY_NEG_REV clears bits 62 and 61, used by the encoders and decoders below.
	 */
	final static long TWO_SIXTY_NEG = 0xF000000000000000L;
	final static long TWO_SIXTY_NEG_REV = 0x9FFFFFFFFFFFFFFFL;
	
	// Convert different JDBC normalized datatypes to int
	static int normalizeToInt(Object value) throws SQLValidationException {
		// Each branch fills outInt; branches that pass through a long also set tmplong, so the
		// test below can catch a narrowing cast that changed the value. Fractions are cut toward
		// zero: Double 7.9 gives 7 and BigDecimal -2.5 gives -2. Unsupported types throw a plain
		// Exception that the outer catch rewraps.
		try {
			int outInt = 0;
			long tmplong = -1;
			if (value instanceof Integer)
				outInt = (Integer) value;
			else if (value instanceof String) {
				// A String that is not a whole number goes through parseLongTruncate, so "12.9"
				// becomes 12; text that is not numeric at all makes BigDecimal throw, which ends
				// in the "Unsupported int conversion" error.
				tmplong = parseLongTruncate((String)value);
				outInt = (int)tmplong;
			}
			else if (value instanceof BigDecimal) {
				tmplong = ((BigDecimal)value).longValue();
				outInt = (int)tmplong;
			}
			else if (value instanceof BigInteger) {
				tmplong = ((BigInteger)value).longValue();
				outInt = (int)tmplong;
			}
			else if (value instanceof Double) {
				tmplong = ((Double)value).longValue();
				outInt = (int)tmplong;
			}
			else if (value instanceof Float) {
				tmplong = ((Float)value).longValue();
				outInt = (int)tmplong;
			}
			else if (value instanceof Long) {
				tmplong = (Long)value;
				outInt = (int)tmplong;
			}
			else if (value instanceof Short)
				outInt = (Short) value;
			else if (value instanceof Byte)
				outInt = (Byte)value; 
			else if (value instanceof Boolean) {
				if((Boolean)value)
					outInt = 1;
				else
					outInt = 0;
			} else
				throw (new Exception());
			// -1 marks that no long step ran, so Integer, Short, Byte and Boolean skip this test.
			// Example: Long 3000000000 casts to -1294967296, which differs, so it is rejected
			// instead of wrapping.
			if (tmplong != -1 && outInt != tmplong)
				throw(new SQLValidationException("(" + value.getClass().getName() + ": " + tmplong + ") out of range)"));
			return outInt;
		}
		catch (SQLValidationException e) {
			// Range errors pass through unchanged so the generic handler below does not relabel
			// them as unsupported types.
			throw e;
		}
		catch (Exception ex) {
			throw new SQLValidationException("Unsupported int conversion: " + value.getClass().getName() + "\n" + ex.getMessage());
		}
	}

	static long parseLongTruncate(String value) throws SQLValidationException {
		long lng;
		try {
			// The fast path takes plain integer text; anything else, such as "12.9" or "1e3",
			// falls to the BigDecimal path.
			lng = Long.parseLong(value);
		}
		catch (Exception ex) {
			// ROUND_DOWN truncates toward zero, so "-7.8" gives -7. longValue keeps only the low
			// 64 bits, so comparing it back with bd detects values beyond the long range, e.g.
			// "1e20", and throws.
			BigDecimal bd = new BigDecimal(value).setScale(0, BigDecimal.ROUND_DOWN);
			lng = bd.longValue();
			BigDecimal tmpBd = new BigDecimal(lng);
			if (tmpBd.compareTo(bd) != 0)
				throw(new SQLValidationException("(" + value.getClass().getName() + ": " + lng + ") out of Long range)"));
		}
		return lng;
	}

	static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		// Reads two hex digits per byte, high nibble first: "0AFF" gives {0x0A, (byte)0xFF}.
		// Odd-length input makes charAt(i+1) throw StringIndexOutOfBoundsException on the last
		// pair.
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
	
	static Time parseTimeStringToTime(String st, Calendar cal) throws Exception{
		String format = "HH:mm:ss";
		TLSimpleDateFormat dateFormat = new TLSimpleDateFormat(format);	
		
		// A string without ':' may be a decimal $horolog time
		int indexTime = st.indexOf(":");
		if (indexTime == -1) {
			try {
				// The number counts seconds after midnight, with fractions down to milliseconds;
				// e.g. "3600.5" is 01:00:00.500 local time. Text that is not a number falls
				// through to the pattern parse.
				BigDecimal bd = new BigDecimal(st);
				return TimeFromHorolog(bd,cal);
			} catch (Exception e) {} // continue if fail
		} else if (indexTime > 3)
			st = st.substring(indexTime - 3, st.length()).trim();
		Date d;
		try {
			if(cal != null) dateFormat.setCalendar(cal);
			d = dateFormat.parse(st);
		}catch (ParseException e) {
			// Try other the pattern
			try {
				String[] sOut = st.split(Pattern.quote(":"));
				int size = sOut.length;
				// Retry with the pattern cut to as many fields as there are colon parts: "10:20"
				// has two parts, so size*3-1 = 5 gives "HH:mm".
				format = format.substring(0, size*3-1);
				dateFormat = new TLSimpleDateFormat(format);
				if(cal != null) dateFormat.setCalendar(cal);
				d = dateFormat.parse(st);
			}catch (ParseException ex) {
				throw new Exception("Invalid Time: String cannot convert to Time: " + ex.getMessage());
			}
		}
		// The pattern has no fraction field, so the milliseconds after a '.' are added separately:
		// "10:20:30.25" adds 250.
		return new Time(d.getTime()+getMilliSeconds(st));
	}
	
	private static final long ONE_DAY = 86400000L;
	private static final long ONE_HOUR = ONE_DAY / 24L;
	/**
	 * Default zone read once at class load; every conversion given a null Calendar uses it, so
	 * later changes to the JVM default zone are not seen here.
	 */
	private static final TimeZone s_TimeZone = TimeZone.getDefault();
	// Supports Server time <-> JDBC's conversion
	static int HorologFromTime(long time, Calendar calendar) {
		// Time should not have hours, minutes etc, but protect against it anyway
		Timestamp ts = new Timestamp(time);
		// new Timestamp(time) keeps the millisecond part in nanos; zeroing it and reading getTime
		// again drops the sub-second part, so the result counts whole seconds.
		if (ts.getNanos() > 0) {
			ts.setNanos(0);
			time = ts.getTime();
		}

		long offset;
		if (null == calendar)
			offset = s_TimeZone.getOffset(time);
		else 
			offset = calendar.getTimeZone().getOffset(time);
		
		// Remainder in milliseconds of the local day, then whole seconds. Example: 01:00 UTC
		// (3600000) in a +2h zone gives 10800000 % 86400000 / 1000 = 10800, i.e. 03:00. Instants
		// before 1970 give a negative remainder, which the next lines raise by one day of seconds:
		// -3600 becomes 82800.
		int horolog = (int)((offset + time) % ONE_DAY / 1000);
		if ( horolog < 0 )
			horolog += ONE_DAY/1000;
		return horolog;
	}

	// Convert Horolog to Time
	static Time TimeFromHorolog(int horolog, Calendar calendar) {
		// Milliseconds into 1970-01-01 UTC; the largest second of a day, 86399, gives 86399000,
		// which fits an int.
		int time = horolog * 1000;
		TimeZone tz;
		if (null == calendar)
			tz = s_TimeZone;
		else
			tz = calendar.getTimeZone();
		// DST handling
		// offset is always the same, except around daylight savings change
		int offset = tz.getOffset(time);
		int offsetBefore = tz.getOffset(time - ONE_DAY);
		int offsetAfter = tz.getOffset(time + ONE_DAY);
		// not around DST - apply current offset
		if (offsetBefore == offsetAfter)
			time -= offset;
		// offset decreases across the change
		else if (offsetBefore > offsetAfter) {
			time -= tz.getOffset(time - offset + ONE_HOUR);
		}
		// offset increases across the change
		else {
			time -= tz.getOffset(time - offset - ONE_HOUR);;
		}
		return new Time(time);
	}
	// Convert decimal Horolog to Time
	static Time TimeFromHorolog(BigDecimal horolog, Calendar calendar) {
		// scaleByPowerOfTen(3) turns seconds into milliseconds and intValue drops anything finer:
		// 3600.2509 gives 3600250. The offset steps below match the int overload.
		int time = horolog.scaleByPowerOfTen(3).intValue();
		TimeZone tz;
		if (null == calendar)
			tz = s_TimeZone;
		else
			tz = calendar.getTimeZone();
		// DST handling
		// offset is always the same, except around daylight savings change
		int offset = tz.getOffset(time);
		int offsetBefore = tz.getOffset(time - ONE_DAY);
		int offsetAfter = tz.getOffset(time + ONE_DAY);
		// not around DST - apply current offset
		if (offsetBefore == offsetAfter)
			time -= offset;
		// offset decreases across the change
		else if (offsetBefore > offsetAfter) {
			time -= tz.getOffset(time - offset + ONE_HOUR);
		}
		// offset increases across the change
		else {
			time -= tz.getOffset(time - offset - ONE_HOUR);;
		}
		return new Time(time);
	}
	private static final long HOROLOG_ZERO = -4070908800000L; // 1840-12-31T00:00:00Z
	
	// Convert Horolog of date to SQL Date
	static java.sql.Date DateFromHorolog (int horolog, Calendar calendar) {		
		// Midnight UTC of the horolog day in epoch milliseconds; ONE_DAY is a long, so the product
		// is computed in long. Example: 47117 gives HOROLOG_ZERO + 4070908800000 = 0, which is
		// 1970-01-01.
		long time  = HOROLOG_ZERO + horolog * ONE_DAY;
		java.sql.Date date ;
		if (time > CALENDAR_CHANGE_MIN) {

			long offset;
			// The offset is looked up at midnight UTC minus that offset, near local midnight, and
			// subtracting it yields local midnight of the day.
			if (null == calendar)
				offset = s_TimeZone.getOffset(time - s_TimeZone.getOffset(time));
			else
				offset = calendar.getTimeZone().getOffset(time - calendar.getTimeZone().getOffset(time));
			time  -= offset;
			date = new java.sql.Date(time);
		} else {
			//Get UTC from ISO format exclude Time portion 
			Instant it = Instant.ofEpochSecond(time/1000, (long)0);      		        
	        TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
	        try {
			   Date ddt = dateFormat.parse(it.toString());
			   date = new java.sql.Date(ddt.getTime());	            
	        }catch (Exception ex) {
			    throw new RuntimeException(ex.getMessage());
		    }		
		}
		return date;
	}

	private static final long CALENDAR_CHANGE_MAX = -12218497200000L;
	private static final long CALENDAR_CHANGE_MIN = -12219292800000L;
	
	// Convert java.sql.Timestamp to POSIX time
	static long PosixFromTimestamp(Timestamp ts , Calendar calendar) {
		// Returns local wall-clock microseconds since 1970 with a 2^60 bias. Example: for nanos
		// 123456789, time supplies the 123 ms through the multiplication by 1000 and the remainder
		// 456789 ns adds 456 microseconds.
		long time = ts.getTime();
		int nanos = ts.getNanos();
		long offset =0;

		// Timestamps before CALENDAR_CHANGE_MAX keep offset 0; their printed fields are re-read as
		// UTC through Instant.parse, so the encoded value carries the same date and time text.
		if (time < CALENDAR_CHANGE_MAX) {
			// Before the calendar change read the fields as UTC in ISO format
			String ss = ts.toString();
			if (ss.length() > 10) {
				ss = ss.replace(' ','T');
				ss = ss + "Z";
			} else {
				ss = ss + "T00:00:00Z";
			}
			
			Instant it = Instant.parse(ss);			
			// getEpochSecond drops the fraction that toString printed, so the milliseconds are
			// added back from nanos.
			time = it.getEpochSecond() * 1000L + nanos / 1000000;
			
		} else {
			
			if (null == calendar)
				offset = s_TimeZone.getOffset(time - s_TimeZone.getOffset(time));
			else
				offset = calendar.getTimeZone().getOffset(time - calendar.getTimeZone().getOffset(time));		
		}
		// The offset is added to the UTC instant before scaling to microseconds, so the result
		// counts local wall-clock time.
		long posix = ((time + offset) * 1000L);
		if (nanos > 0 && nanos !=(nanos/1000000)*1000000)
			posix += ((nanos - (nanos / 1000000) * 1000000) / 1000L);
		// Bias encoding: non-negative values get bit 60 set; negative ones keep bits 63 and 60 but
		// lose bits 62 and 61, so the encoded sign matches the input. Example: 5 becomes
		// 0x1000000000000005 and -1 becomes 0x9FFFFFFFFFFFFFFF.
		if (posix < 0L)
			return (posix & TWO_SIXTY_NEG_REV);
		return (posix | TWO_SIXTY);
	}
	// Convert POSIX time to date
	static java.sql.Date DateFromPosix(long posix, Calendar calendar) {
		// 2.60 negative values have another sign than -2^60 
		long time0;
		// Undo the bias: 0x1000000000000005 XOR TWO_SIXTY gives 5, and 0x9FFFFFFFFFFFFFFF OR
		// TWO_SIXTY_NEG gives -1.
		if (posix >= 0L)
			time0 = posix ^ TWO_SIXTY; // reverse the sign 
		else
			time0 = posix | TWO_SIXTY_NEG;
		// time should be in milliseconds	
		long time = time0 / 1000L ;		
		// This is an exception when posix time is out of range 		
		if (time0 > CALENDAR_CHANGE_MIN) {
			// UTC is original time with timezone offset
			long offset = 0;
			// Between the two CALENDAR_CHANGE bounds no offset is removed; above
			// CALENDAR_CHANGE_MAX the wall clock becomes a UTC instant by subtracting the offset
			// read at the instant shifted by that offset.
			if (time > CALENDAR_CHANGE_MAX) {
				if (null == calendar)
					offset = s_TimeZone.getOffset(time - s_TimeZone.getOffset(time));
				else
					offset = calendar.getTimeZone().getOffset(time - calendar.getTimeZone().getOffset(time));		
			}
				
			time -= offset;
			
		} else {				
			// Prepare time string from POSIX value				
			Timestamp ts = TimestampFromPosix(posix, calendar);
			time = ts.getTime();
		}		
		return new java.sql.Date(time);
	}
	// Convert POSIX time to Time
	static Time TimeFromPosix(long posix, Calendar calendar) {
		long time0;
		// Same decoding as DateFromPosix; only the position within the day is kept below.
		if (posix >= 0L)
			time0 = posix ^ TWO_SIXTY; // reverse the sign 
		else
			time0 = posix | TWO_SIXTY_NEG;
		// time should be in milliseconds
		long time = (time0 / 1000L) % ONE_DAY;
		// % keeps the sign of a pre-1970 value, so a negative remainder is moved up a day:
		// -3600000 becomes 82800000 (23:00).
		if(time < 0L)
			time +=  ONE_DAY;
		// The offset comes from the zone on 1970-01-01, so the Time shows the decoded wall-clock
		// time there: 36000000 (10:00) in a +1h zone becomes 32400000, 09:00 UTC.
		int offset = 0;
		if (null == calendar)
			offset = s_TimeZone.getOffset(time - s_TimeZone.getOffset(time));
		else 
			offset = calendar.getTimeZone().getOffset(time - calendar.getTimeZone().getOffset(time));
		// Time is for 1970-01-01
		time -= offset;
		return new Time( time);
	}
	// Convert POSIX time to Timestamp
	static Timestamp TimestampFromPosix(long posix, Calendar calendar) {
		long time0;
		// Same decoding as DateFromPosix.
		if (posix >= 0L)
			time0 = posix ^ TWO_SIXTY; // reverse the sign 
		else
			time0 = posix | TWO_SIXTY_NEG;
		// time should be in milliseconds	
		long time = time0/1000L;
		// Nanoseconds within the second, from the microsecond remainder: 1500000 microseconds
		// gives time 1500 and xNano 500000000.
		long xNano = (time0 % 1000000L) * 1000L;
		
		// A negative remainder belongs to the second before: for -500000 microseconds, xNano
		// becomes 500000000 and time is floored to -1000, which together mean -0.5 s.
		if (xNano < 0L) {
			xNano = 1000000000L + xNano;
			time = ((time/1000L -1L) * 1000L);
		}

		// Above CALENDAR_CHANGE_MIN the wall clock becomes an instant by subtracting the zone
		// offset, with the same one-hour re-reads near a daylight saving change as
		// TimeFromHorolog; earlier values are rebuilt from ISO text at whole seconds.
		if (time > CALENDAR_CHANGE_MIN) {
			TimeZone tz;
			if (null == calendar)
				tz = s_TimeZone;
			else
				tz = calendar.getTimeZone();
			// DST handling
			// offset is always the same, except around daylight savings change
			int offset = tz.getOffset(time);
			int offsetBefore = tz.getOffset(time - ONE_DAY);
			int offsetAfter = tz.getOffset(time + ONE_DAY);
			// not around DST - apply current offset
			if (offsetBefore == offsetAfter)
				time -= offset;
			// offset decreases across the change
			else if (offsetBefore > offsetAfter) {
				time -= tz.getOffset(time - offset + ONE_HOUR);
			}
			// offset increases across the change
			else {
				time -= tz.getOffset(time - offset - ONE_HOUR);;
			}
			
		} else {
			//Get UTC from ISO format exclude fractional seconds
			Instant it = Instant.ofEpochSecond(time/1000, (long)0);      		        
	        TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        try {
	        		String sTime = it.toString();
	        		sTime = sTime.replace('T',' ');
	        		sTime = sTime.replace("Z",""); 
		    	    Date ddt = dateFormat.parse(sTime);
		    	    java.sql.Date date = new java.sql.Date(ddt.getTime());	    	       
		    	    time = date.getTime();
	        }catch (Exception ex) {
		    	    throw new RuntimeException(ex.getMessage());
		    }	
		}
		Timestamp timestmp = new Timestamp( time );
		// setNanos replaces the fraction carried by time with xNano.
		if ( 0L != xNano)
			timestmp.setNanos((int)xNano);
		return timestmp;
	}	
	// Convert Timestamp to Decimal Horolog
	static BigDecimal TimeHorologFromTimestamp(Timestamp ts, Calendar calendar) {
		long ticks = ts.getTime();
		long offset;
		if (null == calendar)
			offset = s_TimeZone.getOffset(ticks);
		else
			offset = calendar.getTimeZone().getOffset(ticks);
		// Compute Horolog for source time
		int horolog = (int)((offset + ticks) % ONE_DAY);
		if ( horolog < 0 )
			horolog += ONE_DAY;
		// Add the sub-millisecond part of the nanos
		return new BigDecimal(horolog).scaleByPowerOfTen(-3) .add ( new BigDecimal(ts.getNanos() % 1000000 ).scaleByPowerOfTen(-9));
	}
	// Convert Time to Decimal Horolog
	static BigDecimal TimeHorologFromTime(Time time, Calendar calendar) {
		long ticks = time.getTime();
		long offset;
		if (null == calendar)
			offset = s_TimeZone.getOffset(ticks);
		else
			offset = calendar.getTimeZone().getOffset(ticks);
		// Compute Horolog for source time
		int horolog = (int)((offset + ticks) % ONE_DAY);
		if ( horolog < 0 )
			horolog += ONE_DAY;
		// Same local-day milliseconds as TimeHorologFromTimestamp, scaled to seconds with three
		// decimals: 3600123 gives 3600.123.
		return new BigDecimal(horolog).scaleByPowerOfTen(-3);
	}
	// Days between HOROLOG_ZERO and 1970-01-01
	private static final long HOROLOG_BEGIN = 47117L;
	// Correct timestamp to chosen timezone (exclude milliseconds)
	// This filters "2005-04-03 02:01" (improper, jumps over) to "2005-04-03 03:01"
	static Timestamp TimestampNormalize(Timestamp ts, Calendar calendar) {
		// A null calendar returns the same instance unchanged.
		if (null == calendar)
			return ts;
		TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setCalendar(calendar);
		// The text is the wall clock in the calendar's zone; Timestamp.valueOf reads it back in
		// the JVM default zone, so the result shows that wall clock locally. The pattern has no
		// fraction, so the nanos are copied back afterwards.
		String sValue = dateFormat.format(ts);
		Timestamp tsRet = Timestamp.valueOf(sValue);
		tsRet.setNanos(ts.getNanos());	
		return tsRet;
	}
	// Convert SQL Date to Timestamp
	static Timestamp TimestampFromDate(java.sql.Date dt , Calendar calendar) {
		long time = dt.getTime();
		// Here a null calendar means no shift, not the default zone. Example: Date 0 with a UTC+2
		// calendar gives Timestamp 7200000.
		long offset = 0;
		if (null != calendar)
			offset = calendar.getTimeZone().getOffset(time);
		return new Timestamp(time+offset);
	}
	// Convert SQL Time to Timestamp
	static Timestamp TimestampFromTime(Time time, int nanos, Calendar calendar) {
		long ticks = time.getTime();
		long offset;
		if (null == calendar)
			offset = s_TimeZone.getOffset(ticks);
		else
			offset = calendar.getTimeZone().getOffset(ticks);
		Timestamp ts = new Timestamp(ticks + offset);
		// setNanos replaces the whole fraction, so milliseconds in time are dropped when nanos >
		// 0; nanos of 0 keep them.
		if ( nanos > 0 )
			ts.setNanos(nanos);
		return ts;
	}
	// Convert date ticks to $horolog
	static int HorologFromDate(long time, Calendar calendar, boolean bFromString) {
		long offset = 0;
		int date = 0;
		// Dates at or before CALENDAR_CHANGE_MAX not taken from a string are re-read from
		// Date.toString's yyyy-mm-dd text, giving noon UTC of that label through
		// parseDateStringToTicks; a failure is only printed and the original time is kept. Later
		// dates get the zone offset so the division counts local days.
		if (!bFromString && time <= CALENDAR_CHANGE_MAX) {
			java.sql.Date dt1 = new java.sql.Date(time);			
			try {
				time = parseDateStringToTicks(dt1.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (null == calendar)
				offset = s_TimeZone.getOffset(time );
			else 
				offset = calendar.getTimeZone().getOffset(time);
			time += offset;					
		} 
		// Floor division to whole days since HOROLOG_ZERO: time 0 with a zero offset gives
		// 4070908800000 / 86400000 = 47117. Java's / truncates toward zero, so a negative delta
		// with a remainder steps down a day: delta -1 gives -1, not 0.
		long delta = time - HOROLOG_ZERO;
		date = (int)(delta / ONE_DAY);
		// Handle case when source date is before default horolog beginning
		if (delta % ONE_DAY < 0)
			date--;	
	
		return date;
	}

	/*
	 * Parameters
		time The milliseconds since January 1, 1970, 00:00:00 GMT.
		nanos Nanoseconds.
		calendar The calendar for this entry
		fromTime If set, the timezone offset is always applied
	 */
	static long PosixFromTime(long time, int nanos, Calendar calendar, boolean fromTime) {		
		long offset = 0;
			
		// Times after CALENDAR_CHANGE_MAX, or any time when fromTime is set, are shifted to the
		// local wall clock; earlier dates are encoded as given. Scaling, sub-millisecond nanos and
		// bias match PosixFromTimestamp.
		if (fromTime || time > CALENDAR_CHANGE_MAX) { 
			if (null == calendar)
				offset = s_TimeZone.getOffset(time);
			else
				offset = calendar.getTimeZone().getOffset(time);
		}
		
		long posix = ((time + offset) * 1000L);
		if (nanos > 0 && nanos !=(nanos/1000000)*1000000)
			posix += ((nanos - (nanos / 1000000) * 1000000) / 1000L);
		
		if (posix < 0L)
			return (posix & TWO_SIXTY_NEG_REV);
		return (posix | TWO_SIXTY);
	}


	static long NormalizedTime(long time, Calendar calendar) {
		long offset = 0;
		// Local wall-clock seconds; with a null calendar no offset is added. Division truncates
		// toward zero, so -1500 ms gives -1.
		if (null != calendar) offset = calendar.getTimeZone().getOffset(time);
		return (offset + time)/1000L;
	}
	
	static long parseTimeString(String st) throws Exception{
		String format = "HH:mm:ss";
		TLSimpleDateFormat dateFormat = new TLSimpleDateFormat(format);
		// The parsed midnight is the base subtracted below, so dtime is milliseconds after
		// midnight whatever date the pattern fills in.
		Date d0 = dateFormat.parse("00:00:00");
		Date d;
		try {
			 d = dateFormat.parse(st);
		}catch (ParseException e) {
			// Try other the patterns
			try {
				// On failure, retry with one pattern field per colon part, e.g. "7:05" uses
				// "HH:mm".
				String[] sOut = st.split(Pattern.quote(":"));
				int size = sOut.length;
				format = format.substring(0, size*3-1);
				dateFormat = new TLSimpleDateFormat(format);
				d = dateFormat.parse(st);
			}catch (ParseException ex) {
				throw new Exception("Invalid Time: String cannot convert to Time: " + ex.getMessage());
			}
		}
		long dtime = d.getTime() - d0.getTime();
		// Only offsets in [0, ONE_DAY) are accepted.
		if(dtime < 0L ||  dtime >= ONE_DAY){
			throw new Exception("Invalid Time: String exceeded valid time!");
		}
		// Text longer than nine characters may carry a suffix or fraction: "01:30:00 PM" adds
		// 43200000 ms to 5400000 for 48600000 unless it starts with "12:", and ".250" adds 250 ms
		// through getMilliSeconds.
		if(st.length() > 9){
			if(st.trim().endsWith("PM") && ! st.startsWith("12:")){
				dtime += ONE_DAY/2L; 
			}
			return dtime+getMilliSeconds(st);
		}
		
		return dtime;
	}

	// Normalize a time string to HH:mm:ss
	static String getTimeString(String st) throws Exception{
		// Returns the time formatted with whichever pattern parsed it, so "10:20" stays "10:20";
		// parseTimestampStringToTimestamp sizes its pattern from that length. The PM shift sits
		// inside the first try, so it applies only when the full pattern parsed.
		String format = "HH:mm:ss";
		TLSimpleDateFormat dateFormat = new TLSimpleDateFormat(format);
		Date d0 = dateFormat.parse("00:00:00");
		Date d;
		try {
			 d = dateFormat.parse(st);
			if(st.trim().endsWith("PM") && ! st.startsWith("12:")){
				d.setTime(d.getTime()+ONE_DAY/2);
			}
		}catch (ParseException e) {
			// Try other the patterns
			try {
				String[] sOut = st.split(Pattern.quote(":"));
				int size = sOut.length;				
				format = format.substring(0, size*3-1);
				dateFormat = new TLSimpleDateFormat(format);
				d = dateFormat.parse(st);
			}catch (ParseException ex) {
				throw new Exception("Invalid Time: String cannot convert to Time: " + ex.getMessage());
			}
		}
		long dtime = d.getTime() - d0.getTime();
		if(dtime < 0L ||  dtime >= ONE_DAY){
			throw new Exception("Invalid Time: String exceeded valid time!");
		}
		return dateFormat.format(d);

	}

	// Normalize a date string to yyyy-MM-dd
	static String getDateString(String st) throws Exception{
		TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
		Date d = dateFormat.parse(st);
		// Dates at or before CALENDAR_CHANGE_MAX come back exactly as typed.
		if(d.getTime() <= CALENDAR_CHANGE_MAX){
			return st;
		}
		String sRet = dateFormat.format(d);
		if( st.compareToIgnoreCase(sRet) == 0){
			return sRet;
		}
		// Accept the date only if the day field survives formatting
		String[] sOut = st.split(Pattern.quote("-"));
		// The typed day is compared with the formatted day: "2020-1-5" formats to "2020-01-05",
		// days 5 and 5 match and the padded form is returned; a parse that moved the day, as
		// "2021-02-30" becoming "2021-03-02" would, fails.
		if(sOut.length > 2){
			int day = Integer.parseInt(sOut[2]);
			int sRetDay = Integer.parseInt(sRet.split("-")[2]);
			if(day == sRetDay){
				return sRet;
			}
			

		}
		throw new SQLValidationException("Invalid Date String format: Not valid day!");

	}
	
	// Convert a date in "MMM dd yyyy" format to yyyy-MM-dd
	static String getSybaseDateString(String st) throws Exception{
		// Parses month name, day and year, e.g. "Jan 05 2020", and returns "2020-01-05"; any
		// failure is rewrapped as SQLValidationException.
		try {
			TLSimpleDateFormat sybaseFormat = new TLSimpleDateFormat("MMM dd yyyy");
			Date d = sybaseFormat.parse(st);
			TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
			return dateFormat.format(d);
		}catch(Exception e){
			throw new SQLValidationException("Invalid Sybase Date String format: Not valid day! " + e.getMessage());
		}
	}


	static long parseDateStringToTicks(String st) throws Exception{
				
		TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
		String[] splitDate = st.split(" ");
		try {
			Date d;

			// Text with more than two space-separated parts goes through the month-name converter;
			// otherwise only the first part is parsed.
			if(splitDate.length > 2)  //if it is sybase date then splitDate[] will have length > 2
				d = dateFormat.parse(getSybaseDateString(st));
			else
				d =  dateFormat.parse(splitDate[0]);

			//Return Long if normal year
			long lt = d.getTime();
			// Dates at or before CALENDAR_CHANGE_MAX are recomputed as noon UTC of the same label
			// through Instant.parse, which needs st to be a plain yyyy-MM-dd date.
			if(lt  <= CALENDAR_CHANGE_MAX){
				Instant inst = Instant.parse(st + "T12:00:00Z");
				lt = inst.getEpochSecond() * 1000L ;
			}			
			return lt;
		}catch (Exception e) {
			throw new  SQLValidationException("Invalid Date String format: Not valid day! " + e.getMessage());			
		}

	}

	
	static Timestamp parseTimestampStringToTimestamp(String st, int tzoffset, Calendar cal, boolean doNotCheckGregorian) throws Exception {
		Timestamp ts = null;
		String stTimestamp = null;
		boolean getNanos = false;
 		// Splitting on spaces picks a route: two parts are date and time, one part is a date, a
 		// number or a time, and three or more are a month-name date with the time last.
 		String [] splitDate = st.split(" ");
		if(splitDate.length == 2)   {
			stTimestamp = getDateString(splitDate[0]) + " " + getTimeString(splitDate[1]);
			if(splitDate[1].length() > 9){
				getNanos = true;
			}
		}
		else if(splitDate.length == 1){
			//without a '-' after the first two characters the string is not a date:
                        //either a numeric $horolog/POSIX value or a time
                    if(st.indexOf("-") < 2){
                        // A '-' at index 0, as in "-5", still counts as numeric; text without ':'
                        // must parse as a long.
                        if(!st.contains(":")){
                            long horolog = Long.parseLong(st);
                            // Values inside this range are read as $horolog days, the rest as
                            // biased POSIX microseconds.
                            if(horolog <= 2980013L && horolog >= -672045L){
                                ts =TimeStampFromHorolog(horolog,cal);
                            }else {
                                ts = TimestampFromPosix(horolog,cal);
                            }
                            return ts;
                        }
                        ts = parseTimeStringToTimestamp(st, tzoffset, cal);
                        return ts;
                    }			
			stTimestamp = getDateString(splitDate[0]);

		}
		else{
			stTimestamp = getSybaseDateString(st) + " " + getTimeString(splitDate[splitDate.length-1]);
			if(splitDate[splitDate.length-1].length() > 9){
				getNanos = true;
			}
		}
		// The pattern is cut to the length of the built text: "2020-01-02 10:20" (16 characters)
		// uses "yyyy-MM-dd HH:mm", and a date alone uses "yyyy-MM-dd".
		String format ="yyyy-MM-dd HH:mm:ss".substring(0,stTimestamp.length());
		TLSimpleDateFormat tsFormat = new TLSimpleDateFormat(format);
		if(cal != null) {
			tsFormat.setCalendar(cal);
		}
		Date d = tsFormat.parse(stTimestamp);
		// Unless the check is disabled, results at or before CALENDAR_CHANGE_MAX are recomputed
		// from the original text's fields read as UTC by EpochFromString.
		if(doNotCheckGregorian || d.getTime() > CALENDAR_CHANGE_MAX)
			ts = new Timestamp(d.getTime());
		else{
			long lt = EpochFromString(st);				
			ts = new Timestamp(lt);
						
		}
		// Only time parts longer than nine characters, such as "10:20:30.5", carry a fraction;
		// that one gives 500000000 ns.
		if (getNanos) {
			ts.setNanos(getNanoSeconds(st));
		}
		return ts;
	}
	
	/* Convert $horolog to Timestamp */
	public static Timestamp TimeStampFromHorolog(long horolog, Calendar calendar) {
		// Local midnight of the horolog day, found as in DateFromHorolog but without its
		// early-date branch.
		long time  = HOROLOG_ZERO + horolog * ONE_DAY;
		long offset;
		if (null == calendar)
			offset = s_TimeZone.getOffset(time - s_TimeZone.getOffset(time));
		else 
			offset = calendar.getTimeZone().getOffset(time - calendar.getTimeZone().getOffset(time));
		time  -= offset;
		return new Timestamp(time);
	}	
	
	// Convert a $horolog day number to POSIX time
	public static long PosixFromHorolog(long horolog) {
		// Day count to biased microseconds of midnight, with no zone offset: 47117 gives TWO_SIXTY
		// (1970-01-01), 47118 adds 86400000000.
		return TWO_SIXTY + (horolog - HOROLOG_BEGIN) * ONE_DAY * 1000L ;
	}

	static Timestamp parseTimeStringToTimestamp(String st, int svrTimezone, Calendar cal) throws Exception{
		// getTimeString runs outside the try, so its errors keep their own message; failures after
		// it become the generic one below.
		String stime = getTimeString(st);
		String sDate = getCurrentDate(svrTimezone) + " " + stime;
		try {
			TLSimpleDateFormat tsFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if(cal != null) tsFormat.setCalendar(cal);
			Date d = tsFormat.parse(sDate);
			Timestamp ts = new Timestamp(d.getTime());
			if(st.length() > 9 ) {
				ts.setNanos(getNanoSeconds(st) );
			}		
			return ts;
		} catch (Exception e) {
			throw new Exception("Invalid Time format conversion to Timestamp!");
		}

	}

	
	static String getCurrentDate(int svrTimezone){
		//Current server time
		TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd");
		// svrTimezone counts minutes: 300 moves the current time five hours back before the date
		// is formatted.
		long lgTime = System.currentTimeMillis() - (svrTimezone * 60 * 1000);
		return dateFormat.format(new Date(lgTime));
	}
	
	static int getMilliSeconds(String value){
		int millisec = 0;
		String[] sOut = value.split(Pattern.quote("."));
		// A '.' fraction has non-digits stripped and is padded or cut to three digits: ".5" gives
		// 500, ".123456" gives 123, "30.5 PM" gives 500. Without one, a fourth colon field is read
		// the same way: "10:20:30:45" gives 450.
		if(sOut.length == 2){
			try {
				String st = (sOut[1].replaceAll("[^0-9]", "") + "000").substring(0,3);
				return Integer.parseInt(st);
			} catch (Exception e) {}
		}
		sOut = value.split(Pattern.quote(":"));
		if(sOut.length == 4){
			try {
				String st = (sOut[3].replaceAll("[^0-9]", "") + "000").substring(0,3);
				return Integer.parseInt(st);
			} catch (Exception e) {
				return millisec;
			}			
		}
		return millisec;
	}
	static int getNanoSeconds(String value){
		int nanosec = 0;
		String[] sOut = value.split(Pattern.quote("."));

		// Same parsing as getMilliSeconds with nine digits: ".5" gives 500000000 and
		// ".123456789123" keeps 123456789.
		if(sOut.length == 2){
			try {
				String st = (sOut[1].replaceAll("[^0-9]", "") + "000000000").substring(0,9);
				return Integer.parseInt(st);
			} catch (Exception e) {}
		}
		sOut = value.split(Pattern.quote(":"));
		if(sOut.length == 4){
			try {
				String st = (sOut[3].replaceAll("[^0-9]", "") + "000000000").substring(0,9);
				return Integer.parseInt(st);
			} catch (Exception e) {
				return nanosec;
			}

		}
		return nanosec;
	}
	

	static boolean isIntegerValue(BigDecimal bd) {
		// True for any zero, any value with non-positive scale such as 1E+3, and values whose
		// fraction is only zeros such as 12.00; 12.5 gives false.
		return bd.signum() == 0 ||
		bd.scale() <= 0 ||
		bd.stripTrailingZeros().scale() <= 0;
	}

	static long EpochFromString(String st){
		String sOut[];
		String sDOut[];
		String sDt[];
		String sTime[];
		String  sTs = "";
        // Reads the date-time fields of st as UTC, with no calendar. Example: "2020-01-05
        // 10:20:30.123" splits into "2020", "01" and "05 10:20:30.123", giving day 5, 10:20:30 and
        // 123 ms. Fewer than three '-' parts returns 0.
        sOut = st.split(Pattern.quote("-"));
        if(sOut.length < 3){
        	return 0L;
        }
        sDOut = sOut[2].split(Pattern.quote(" "));
        int day  = Integer.parseInt(sDOut[0]);
        int Hour = 0;
        int Min = 0;
        int Sec = 0;
        int Milli = 0;

        if(sDOut.length > 1){
        	sTime = sDOut[1].split(Pattern.quote("."));
        	if(sTime.length > 1){
        		Milli = Integer.parseInt(sTime[1]);
        	}
            sDt = sTime[0].split(Pattern.quote(":"));
            // Case 3 reads seconds and falls through into case 2 for minutes and hours; a break
            // there would leave them at 0.
            switch(sDt.length) {
			case 1: Hour = Integer.parseInt(sDt[0]);
					break;
			case 3: Sec = Integer.parseInt(sDt[2]);
			case 2: Min = Integer.parseInt(sDt[1]);
					Hour = Integer.parseInt(sDt[0]);
					break;
			default: break;
            }
        }
        // Year and month are copied as typed, so they must already be ISO digits such as "01" for
        // Instant.parse to accept them; day and time fields are zero-padded.
        sTs = String.format("%s-%s-%02dT%02d:%02d:%02dZ", sOut[0], sOut[1], day, Hour, Min, Sec);
		                   
        Instant inst = Instant.parse(sTs);
        // The fraction digits are added as an integer count of milliseconds, so "123" adds 123.
        return inst.getEpochSecond() * 1000L + Milli;
    }
	static Timestamp TimestampFromEpoch(long millis){
		//Get UTC from ISO format exclude fractional seconds
		Instant it = Instant.ofEpochSecond(millis/1000,(long) (millis%1000));      		        
        TLSimpleDateFormat dateFormat = new TLSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
        		String sTime = it.toString();
        		sTime = sTime.replace('T',' ');
        		sTime = sTime.replace("Z",""); 
	    	    Date ddt = dateFormat.parse(sTime);
	    	    java.sql.Date date = new java.sql.Date(ddt.getTime());	                           
	    	    return new Timestamp(date.getTime());	            
        }catch (Exception ex) {
	    	    throw new RuntimeException(ex.getMessage());
	    }	
	}	
}
