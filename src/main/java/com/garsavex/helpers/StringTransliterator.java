package com.garsavex.helpers;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.StringTransliterations;

import java.sql.SQLException;
import java.util.List;

/**
 * Class holding and applying string transliterations.
 */
public class StringTransliterator {
	private static List<StringTransliterations> mTransliterations;
	
	public StringTransliterator() {
		// The table is static and loaded once; a failed load leaves it null and every new instance
		// tries again.
		if (mTransliterations == null) {
			loadTransliterationData();
		}
	}

	private void loadTransliterationData() {
		try {
			mTransliterations = DBHelperFactory.getHelper().getStringTransliterationsDao().queryForAll();
		} catch (SQLException e) {
			TwLog.e(getClass(), "Failed to get database manager instance", e);
		}
	}
	
	/**
	 * Transliterates the given source-string using the loaded transliteration table
	 * @param input The input string to transliterate
	 * @return The string with transliterations applied
	 */
	public String transliterate(String input) {
		if (mTransliterations != null) {
			// Input is lowercased first, so rules must be written for lowercase text; without a
			// table the input is returned unchanged.
			input = input.toLowerCase();
			
			for (StringTransliterations t : mTransliterations) {
				// Each original is a regular expression and rules run in query order, so one
				// rule's output can be rewritten by a later one.
				input = input.replaceAll(t.getOriginal(), t.getTransliterated());
			}
		}
		
		return input;
	}
}
