/*
 * Lists the supported content languages, each with a short key that is both its constant name and
 * its toString, and maps each language to a Locale.
 */
package com.garsavex.models;

import java.util.Locale;

public enum Language {

    en("en"), de("de"), fr("fr"), it("it"), es("es");

    /**
     * Spanish has no ready Locale constant, so a Spain locale is built once here.
     */
    private static final Locale LOCALE_SPANISH = new Locale("es", "ES");

    private String key;

    Language(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }

    public Locale getLocale() {
        final Locale result;

        switch (this) {
        case en:
            result = Locale.US;
            break;

        case de:
            result = Locale.GERMANY;
            break;

        case it:
            result = Locale.ITALY;
            break;

        case fr:
            result = Locale.FRANCE;
            break;

        case es:
            result = LOCALE_SPANISH;
            break;

        default:
            throw new IllegalArgumentException("No locale for this language!");
        }

        return result;
    }

    /**
     * Compares against the constant names exactly, so "de" gives de, while "DE", an unknown code
     * or null give null instead of the exception valueOf would throw.
     */
    public static Language nullableValueOf(final String caption) {
        Language result = null;

        resultSearch:
            for (Language language : values()) {
                if (language.name().equals(caption)) {
                    result = language;
                    break resultSearch;
                }
            }

        return result;
    }

}
