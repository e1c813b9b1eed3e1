package com.cyvodex.sqf;

import java.sql.SQLException;
import java.util.List;

/**
 * Picks the target factor (shard) for a row from its shard key values.
 */
public interface Sharder {

	/**	 
	 * Returns a minimal factor that describes the pseudo SQL query
	 * that the sharder is constructed from.
	 * @return the minimal factor 
	 */
	public Factor getProduct();
	
	/**
	 * Return the sharder factors
	 * @return the sharder factors
	 */
	public List<Factor> getFactors();
	
	/**
	 * Return the search key ordinal of the leaf factor for the given search key values 
	 * or throws an exception if one or more values are invalid. 
	 * Shard key field ordinals start from zero. 
	 * 
	 * @param  record a record containing the search and shard key values
	 * @return the ordinal of the shard key  field values
	 * @throws SQLException if shard key values are invalid
	 */
	public int getFactor(ISCRecord record) throws SQLException;
	
	/**
	 * Return the ordinal of the leaf factor for the given values of the shard key. 	  
	 * 
	 * @param keyValues the shard key values
	 * @return the factor ordinal
	 * @throws SQLException
	 */
	public int getFactor(Object... keyValues) throws SQLException;
	
	/**
	 * Return the address of the leaf factor for the given record or throws an exception if record
	 * fields do not match the shard key. 
	 * Shard key field ordinals start from zero. 
	 * 
	 * @param  record a record containing the search and shard key values
	 * @return the address that serves the record
	 * @throws SQLException if shard key values are invalid
	 */
	public Address getAddress(ISCRecord record) throws SQLException;
	
	/**
	 * Return the address of the leaf factor for the given values of the shard key. 	  
	 * 
	 * @param keyValues the shard key values
	 * @return the address
	 * @throws SQLException
	 */
	public Address getAddress(Object... keyValues) throws SQLException;

}
