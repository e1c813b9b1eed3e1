package com.cyvodex.jdbc;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The statements prepared on the server, by cursor number. An entry owned by a statement is never
 * dropped by updateCache; a statement that is being executed owns its entry until it is done.
 */
class PrepareCollection extends ConcurrentHashMap<Integer, IRISConnection.CachedPrepare> {
	/** how many unowned entries updateCache drops at a time */
	int cachedStatementsToRemove = 100;
	/**
	 * Separate from the monitor the synchronized methods use, so holding it does not block them.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Cursors that markAsBeingExecuted took ownership of, so that markAsNotBeingExecuted clears
	 * only an owner it set itself.
	 */
	private final Set<Integer> executing = new HashSet<Integer>();

	void writeLock() {
		lock.lock();
	}

	void releaseWriteLock() {
		lock.unlock();
	}

	int getUnownedCount() {
		int n = 0;
		for (IRISConnection.CachedPrepare c : values())
			if (c.ownedBy == null)
				n++;
		return n;
	}

	synchronized void markAsBeingExecuted(int cursor, IRISStatement statement) {
		IRISConnection.CachedPrepare c = get(cursor);
		// An entry that already has an owner is left alone and not recorded.
		if (c != null && c.ownedBy == null) {
			c.ownedBy = statement;
			executing.add(cursor);
		}
	}

	synchronized void markAsNotBeingExecuted(int cursor, IRISStatement statement) {
		IRISConnection.CachedPrepare c = get(cursor);
		if (executing.remove(cursor) && c != null && c.ownedBy == statement)
			c.ownedBy = null;
	}
}
