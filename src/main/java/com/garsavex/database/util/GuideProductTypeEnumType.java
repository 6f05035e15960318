/*
 * Converts GuideProductType to and from an integer column for ORMLite using each constant's getId
 * value; getSingleton returns the one shared instance.
 */
package com.garsavex.database.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.EnumIntegerType;
import com.garsavex.database.GuideProductType;

import java.sql.SQLException;

/**
 * Enum for persisting {@link com.garsavex.database.GuideProductType}.
 */
public class GuideProductTypeEnumType extends EnumIntegerType {

	private static final GuideProductTypeEnumType INSTANCE = new GuideProductTypeEnumType();

	public static GuideProductTypeEnumType getSingleton() {
		return INSTANCE;
	}

	private GuideProductTypeEnumType() {
		super(SqlType.INTEGER, new Class[] { GuideProductType.class});
	}

	protected GuideProductTypeEnumType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		// Without a field type, the raw column value is returned unmapped.
		if(fieldType == null){
			return sqlArg;
		}

		// Linear scan: a stored 3 returns the first constant whose getId is 3, and an id that
		// matches nothing yields null.
		Object checkVal = (Object)((Integer)sqlArg).intValue();
		GuideProductType[] enumVals = GuideProductType.values();
		for( GuideProductType myType : enumVals ) {
			if( myType.getId() == ((Integer) checkVal).intValue() ) {
				return myType;
			}
		}

		return null;
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {

		GuideProductType myType = (GuideProductType)javaObject;
		// Stores the id, so reordering the constants leaves saved rows valid.
		return myType.getId();
	}


}
