/*
 * Builds an insert-validation SQLException whose message joins a prefix, a field name and the
 * error text, for this exception and each one chained after it.
 */
package com.cyvodex.jdbc;

import java.sql.SQLException;

class SQLValidationException  extends SQLException {
		
		String prefix = "[SQLCODE: <-104>:<Field validation failed in INSERT>]\n";
		String typeError = "";
		String parName = "";
		/**
		 * Vendor code used by the one-argument constructor, both for the SQLState lookup and as
		 * the vendor code.
		 */
		static int vendorCode = 104;
		
		public SQLValidationException(String reason) {
			super(reason, IRISConnection.getSQLState(vendorCode), vendorCode);
			if (reason == null) {
			} else {
				typeError = reason;
			}		
		}
		
		
		/**
		 * A non-null error replaces the default prefix, and the code sets both the SQLState and
		 * the vendor code.
		 */
		public SQLValidationException(String error, String reason, int code) {
			super (reason, IRISConnection.getSQLState(code), code);
			if (reason == null) {
			} else {
				typeError = reason;
			}
			
			if (error == null) {	
			} else {
				prefix = error;
			}
		}
		
		@Override
		public String getMessage() {			
			String msg = prefix + "<Field '" + parName + "' " + typeError;
			// Every chained exception must be an SQLValidationException or the cast fails. The
			// loop appends each chained exception's text after the earlier ones.
			SQLValidationException ex = (SQLValidationException)getNextException();
			while (ex != null) {
				msg = msg + ">]\n" + ex.prefix + "<Field '" + ex.parName + "' " + ex.typeError;
				ex = (SQLValidationException)ex.getNextException();
			}
			// With reason "bad", the defaults and no chain, the result is the prefix followed by
			// "<Field '' bad>]".
			return msg + ">]";
		}
	}
