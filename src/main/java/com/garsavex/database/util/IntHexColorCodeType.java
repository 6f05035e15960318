/*
 * Stores an int ARGB colour in a string column and parses it back, and ORMLite uses the shared
 * instance for int and Integer fields.
 */
package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

/**
 * Persists an int colour as a hex code string, e.g. "#ff3366cc"; "#RRGGBB" is read as opaque.
 */
public class IntHexColorCodeType extends StringType {

	private static final IntHexColorCodeType INSTANCE = new IntHexColorCodeType();

	public static IntHexColorCodeType getSingleton() {
		return INSTANCE;
	}

	private IntHexColorCodeType() {
		super(SqlType.STRING, new Class[] {int.class, Integer.class});
	}

	protected IntHexColorCodeType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		return String.format("#%08x", ((Integer) javaObject).intValue());
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		String hex = ((String) sqlArg).trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		// parseLong accepts eight digits above 7fffffff, and the cast keeps the low 32 bits, so
		// "ff3366cc" (4281558732) becomes the int with those same bits.
		int color = (int) Long.parseLong(hex, 16);
		// Six or fewer digits carry no alpha, so "ff0000" becomes opaque 0xffff0000.
		return hex.length() <= 6 ? color | 0xff000000 : color;
	}
}
