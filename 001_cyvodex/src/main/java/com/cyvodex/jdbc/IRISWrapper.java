package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.sql.Wrapper;

/** Wrapper support shared by the driver's JDBC objects: each one unwraps to itself only. */
public abstract class IRISWrapper implements Wrapper {

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// There is no delegate to unwrap to, so only this object itself is returned.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface.getName(), "S1009");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
