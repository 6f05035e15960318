/*
 * Maps publisher ids, content source ids and languages onto one Publisher constant, falling back
 * to NONE whenever nothing matches.
 */
package com.garsavex.models;

public enum Publisher {

	NONE(0),
	/**
	 * Garsavex and Wikipedia ids sit at 1000000000 and up, apart from the small ids of the other
	 * publishers.
	 */
	GARSAVEX(1000000000),
	MARCO_POLO(1),
	FODORS_TRAVEL(2),
	WIKIPEDIA_ADAPTED(1000000001);

	private int mPublisherId;

	Publisher(int publisherId) {
		mPublisherId = publisherId;
	}

	public static Publisher fromPublisherId(int publisherId) {
		for (Publisher publisher : values()) {
			if (publisher.mPublisherId == publisherId) {
				return publisher;
			}
		}
		return NONE;
	}

	/**
	 * Several content source ids share one publisher, for example 36 and 88 both give MARCO_POLO,
	 * and any unlisted id, including 0, gives NONE.
	 */
	public static Publisher fromContentSourceId(int contentSourceId) {

		switch (contentSourceId) {
		case 1:
		case 2:
			return GARSAVEX;
 
		case 3:
		case 4:
		case 5:
		case 34:
		case 36:
		case 37:
		case 38:
		case 64:
		case 65:
		case 70:
		case 71:
		case 88:
			return MARCO_POLO;
		case 79:
		case 81:
		case 89:
			return FODORS_TRAVEL;
		case 84:
			return WIKIPEDIA_ADAPTED;

		default:
			return NONE;
		}

	}

	public int getId() {
		return mPublisherId;
	}

	public static Publisher getDefaultForLanguage(Language language) {
		// Only en and de have a default; a null language makes the switch throw
		// NullPointerException.
		switch(language) {
		case en: return FODORS_TRAVEL;
		case de: return MARCO_POLO;
		default: return NONE;
		}
	}


}
