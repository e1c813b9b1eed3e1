package com.cyvodex.jdbc;

import java.math.BigDecimal;

/**
 * 		Refers to the IRIS Reference Data Types and allows to function as a OREF.
 *      Consequently the content is encoded using the network protocol format.
 */
public class IRISReference {
	/**
	 * Each typed getter encodes value as a one-element IRISList and reads position 1 back, so
	 * conversions follow the list format. A null value yields null.
	 */
	protected Object value = null;
	/**
	 * Given to the list as its charset before the value is added. It is null unless setLocale was
	 * called.
	 */
	protected String locale;
	
	public IRISReference(Object obj) {
		value = obj;
	}
	
	public void setValue(Object obj) {
		value = obj;
	}
		
	public void setLocale(String _locale) {
		locale = _locale;
	}

	/**
	 * getBytes
	 * @return byte []
	 */
	public byte [] getBytes(){
		if (value == null)
			return null;
		IRISList list = new IRISList();
		list.setCharSet(locale);
		// An IRISObject is encoded by its oref, not as the object itself.
		if (value instanceof IRISObject)
			list.add(((IRISObject)value).oref);
		else
			list.add(value);
		return list.getBytes(1);
	}
	/**
	 * getLong
	 * @return Long
	 */	
	public Long getLong(){
		if (value == null)
			return null;
		IRISList list = new IRISList();
		list.setCharSet(locale);
		if (value instanceof IRISObject)
			list.add(((IRISObject)value).oref);
		else
			list.add(value);					
		return list.getLong(1);
	}
	/**
	 * getDouble
	 * @return Double
	 */	
	public Double getDouble(){
		if (value == null)
			return null;
		IRISList list = new IRISList();
		list.setCharSet(locale);
		if (value instanceof IRISObject)
			list.add(((IRISObject)value).oref);
		else
			list.add(value);
		return list.getDouble(1);
	}
	/**
	 * getBigDecimal
	 * @return BigDecimal
	 */	
	public BigDecimal getBigDecimal(){
		if (value == null)
			return null;
		IRISList list = new IRISList();
		list.setCharSet(locale);
		if (value instanceof IRISObject)
			list.add(((IRISObject)value).oref);
		else
			list.add(value);
		return list.getBigDecimal(1);
	}
	/**
	 * getBoolean
	 * @return Boolean
	 */		
	public Boolean getBoolean(){
		if (value == null)
			return null;
		IRISList list = new IRISList();
		list.setCharSet(locale);
		if (value instanceof IRISObject)
			list.add(((IRISObject)value).oref);
		else
			list.add(value);	
		return list.getBoolean(1);
	}
	/** 
	 * getString
	 * @return String
	 */		
	public String getString(){
		if (value == null)
			return null;
		IRISList list = new IRISList();
		list.setCharSet(locale);
		if (value instanceof IRISObject)
			list.add(((IRISObject)value).oref);
		else
			list.add(value);				
		return list.getString(1);
	}
	/**
	 * getObject
	 * @return Object
	 */		
	public Object getObject(){
		// Returns the raw value, so an IRISObject comes back as the object and not its oref.
		return value;
	}
	/**
	 * getValue
	 * @return Object
	 */		
	public Object getValue(){
		return value;
	}
	/**
	 * getIRISList
	 * @return IRISList
	 */
	public IRISList getIRISList() {
		if (value == null)
			return null;
		// A new list is built from freshly encoded bytes on each call.
		return new IRISList(getBytes());
	}
	
}
