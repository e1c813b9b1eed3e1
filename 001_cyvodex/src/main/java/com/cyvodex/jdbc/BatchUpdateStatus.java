package com.cyvodex.jdbc;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

/** The per-set update counts of a batch and the exception to report for it. */
class BatchUpdateStatus {
	int[] updateCount;
	boolean hadException;
	BatchUpdateException btuException;

	BatchUpdateStatus(int sets, int fill) {
		init(sets, fill);
	}

	void init(int sets, int fill) {
		updateCount = new int[sets];
		// Every set holds fill until its real count is known.
		Arrays.fill(updateCount, fill);
		hadException = false;
		btuException = null;
	}

	/**
	 * Records a failure. When the reply is used up no count of the batch is known, so every set
	 * counts as failed.
	 */
	void setException(SQLException e, boolean replyUsedUp) {
		hadException = true;
		if (replyUsedUp)
			Arrays.fill(updateCount, Statement.EXECUTE_FAILED);
		// The first failure becomes the reported exception, and later ones are chained behind it
		// with setNextException.
		if (btuException == null)
			btuException = new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), updateCount, e);
		else
			btuException.setNextException(e);
	}

	void throwException(String message) throws BatchUpdateException {
		// A new exception is thrown so that it carries the counts as they are now, with the
		// recorded one as its cause.
		if (btuException != null)
			throw new BatchUpdateException(btuException.getMessage(), btuException.getSQLState(), btuException.getErrorCode(), updateCount, btuException);
		// With no recorded failure, the caller's message is used with SQLState S1000.
		throw new BatchUpdateException(message, "S1000", updateCount);
	}
}
