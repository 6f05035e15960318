/*
 * Holds only public int constants, with no state or methods, and serves as a namespace of content
 * source codes.
 */
package com.garsavex.models;

public class ContentSource {
    public static final int GARSAVEX = 1;
    public static final int GARSAVEX_AUTHOR = 2;

    public static final int MARCO_POLO_2011_COUNTRY_GUIDE = 3;
    public static final int MARCO_POLO_2011_REGION_GUIDE  = 4;
    public static final int MARCO_POLO_2011_CITY_GUIDE    = 5;
    public static final int MPOTG_API_POI                 = 34;
    public static final int MARCO_POLO_2011_COUNTRY_GUIDE_FACTS = 36;
    public static final int MARCO_POLO_2011_REGION_GUIDE_FACTS = 37;
    public static final int MARCO_POLO_2011_CITY_GUIDE_FACTS = 38;
    /**
     * The codes are neither contiguous nor listed in numeric order (89 comes before 84), so code
     * must compare against the named constants rather than assume a range.
     */
    public static final int MPOTG_2013 = 64;
    public static final int MPOTG_2013_FACTS = 65;
    public static final int MPOTG_2014 = 70;
    public static final int MPOTG_2014_FACTS = 71;
    public static final int FODORS = 79;
    public static final int FODORS_BASIC_FACTS = 81;
    public static final int FODORS_DESTINATION = 89;
    public static final int WIKIPEDIA_ADAPTED = 84;
    public static final int MPOTG_API_DESTINATION = 88;
}
