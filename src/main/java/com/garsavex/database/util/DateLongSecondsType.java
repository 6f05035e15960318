/*
 * ORMLite persister that stores dates as seconds, where its DateLongType parent uses milliseconds.
 * All users share one instance through getSingleton.
 */
package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.DateLongType;

import java.util.Date;

/**
 * Persists a {@link Date} as whole seconds since the epoch in a LONG column.
 */
public class DateLongSecondsType extends DateLongType {

	private static final DateLongSecondsType INSTANCE = new DateLongSecondsType();

	public static DateLongSecondsType getSingleton() {
		return INSTANCE;
	}

	private DateLongSecondsType() {
		super(SqlType.LONG, new Class[] {Date.class});
	}

	protected DateLongSecondsType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		// Scales the stored seconds back to milliseconds for the Date constructor.
		return new Date(((Long) sqlArg) * 1000L);
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// Integer division drops the part below one second, e.g. 1500 ms is stored as 1 and read
		// back as 1000 ms.
		return ((Date) javaObject).getTime() / 1000L;
	}
}
