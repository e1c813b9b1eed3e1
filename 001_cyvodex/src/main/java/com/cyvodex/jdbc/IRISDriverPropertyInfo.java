package com.cyvodex.jdbc;

import java.lang.reflect.Field;
import java.sql.DriverPropertyInfo;

/** A connection property, with the field of the class that holds its value. */
class IRISDriverPropertyInfo extends DriverPropertyInfo {
	final Field field;

	IRISDriverPropertyInfo(String name, String defaultValue, String description, boolean required, String[] choices, Field field) {
		super(name, defaultValue);
		this.description = description;
		this.required = required;
		this.choices = choices;
		this.field = field;
		// Lets reflection read and set the field even when it is not public; a null field skips
		// this.
		if (field != null)
			field.setAccessible(true);
	}
}
