/*
 * Persists LocationType in an integer column for ORMLite by its getId value, through the single
 * instance that getSingleton returns.
 */
package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.EnumIntegerType;
import com.garsavex.models.LocationType;

import java.sql.SQLException;

/**
 * Enum for persisting {@link com.garsavex.models.LocationType}.
 */
public class LocationTypeEnumType extends EnumIntegerType {

	private static final LocationTypeEnumType INSTANCE = new LocationTypeEnumType();

	public static LocationTypeEnumType getSingleton() {
		return INSTANCE;
	}

	private LocationTypeEnumType() {
		super(SqlType.INTEGER, new Class[] {LocationType.class});
	}

	protected LocationTypeEnumType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		// A null field type means no mapping is possible, so the column value passes through as
		// is.
		if(fieldType == null){
			return sqlArg;
		}

		// Every constant is checked in declaration order, and an id that matches none returns
		// null.
		Object checkVal = (Object)((Integer)sqlArg).intValue();
		LocationType[] enumVals = LocationType.values();
		for( LocationType myType : enumVals ) {
			if( myType.getId() == ((Integer) checkVal).intValue() ) {
				return myType;
			}
		}

		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {

		LocationType myType = (LocationType)javaObject;
		// The id, not the ordinal, is what gets written.
		return myType.getId();
	}


}
