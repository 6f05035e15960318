package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Object Representation of String Transliteration.
 */
@DatabaseTable(tableName = "StringTransliterations")
public class StringTransliterations implements Serializable
{
	/**
	 * Serial Version UID - should be changed whenever the fields of this class or its super classes have changed.
	 */
	private static final long serialVersionUID = 6825780731401652660L;
	/**
	 * The original text.
	 */
	@DatabaseField
	private String original;
	/**
	 * The transliterated set of chars.
	 */
	@DatabaseField
	private String transliterated;
	/**
	 * @return the original
	 */
	public String getOriginal() 
	{
		// Both fields are plain columns with no id, so rows are only told apart by their content.
		return original;
	}
	/**
	 * @param original the original to set
	 */
	public void setOriginal(String original) 
	{
		// Sets the source text that the transliterated value corresponds to.
		this.original = original;
	}
	/**
	 * @return the transliterated
	 */
	public String getTransliterated() 
	{
		return transliterated;
	}
	/**
	 * @param transliterated the transliterated to set
	 */
	public void setTransliterated(String transliterated) 
	{
		this.transliterated = transliterated;
	}
}
