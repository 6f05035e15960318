/*
 * Lists the known fact kinds, each with a fixed numeric id that matches Fact.typeId. Two optional
 * flags are linkable (set on external link, address, telephone and email) and hide (set only on
 * LOCATION_URL). getType finds a constant by id and falls back to UNKNOWN. isCousineType checks an
 * id against a fixed numeric range. FILTERABLE_FACTS collects the ids of fact kinds that are
 * listed as discoverable.
 */
package com.garsavex.models;

public enum FactType {

    FLAG(1),
    BEST_TIME_TO_GO(2),
    UNKNOWN(3),
    CAPITAL(4),
    POPULATION(5),
    AREA(6),
    TIME_ZONE(7),
    LANGUAGES(8),
    RELIGIONS(9),
    GDP_PER_CAPITA_PPP(10),
    LITERACY(11),
    LIFE_EXPECTANCY(12),
    ELECTRICITY(13),
    ELECTRIC_PLUG_TYPE(14),
    CURRENCY_CODE(15),
    EXCHANGE_RATE(16),
    CALLING_CODE(17),
    DUMMY_LOCATED_IN(18),
    INTERNET_TLD(19),
    PRICE_LEVEL(20),
    OPENING_HOURS(21),

    /**
     * The two-argument constructor marks this constant linkable; the same applies to ADDRESS,
     * TELEPHONE and EMAIL.
     */
    EXTERNAL_LINK(22, true),
    ADDRESS(23, true),
    TELEPHONE(24, true),
    OTHER_NAMES(25),
    EMAIL(26, true),
    FAX(27),
    CLASSIFICATION(28),
    RATES(29),
    PUBLIC_TRANSPORT_AND_PARKING(30),
    GETTING_THERE(31),

    CUISINE(32),

    PAYMENT_OPTIONS(33),
    LOW_RATE(34),
    VARTA_RATING(35),
    VARTA_AWARD(36),
    DISABLED_FRIENDLY(37),
    FAMILY_FRIENDLY(38),
    KID_FRIENDLY(39),
    PET_FRIENDLY(40),
    NO_SMOKING(41),
    ECO_FRIENDLY(42),
    CREDIT_CARDS(43),

    AFRICAN_CUISINE(44),
    ARABIAN_CUISINE(45),
    ASIAN_CUISINE(46),
    AUSTRALIAN_CUISINE(47),
    AUSTRIAN_CUISINE(48),
    BELGIAN_CUISINE(49),
    BISTRO_CUISINE(50),
    BRAZILIAN_CUISINE(51),
    BREWERY_ALE_HOUSE_PUB_CUISINE(52),
    BRITISH_CUISINE(53),
    CALIFORNIAN_CUISINE(54),
    CHINESE_CUISINE(55),
    CZECH_CUISINE(56),
    DANISH_CUISINE(57),
    DUTCH_CUISINE(58),
    EURO_ASIAN_CUISINE(59),
    FAST_FOOD_CUISINE(60),
    FINNISH_CUISINE(61),
    FRENCH_CUISINE(62),
    GERMAN_CUISINE(63),
    GREEK_CUISINE(64),
    HIGHWAY_RESTAURANT_CUISINE(65),

    HOME_STYLE_CUISINE(66),
    HUNGARIAN_CUISINE(67),
    INDIAN_CUISINE(68),
    INTERNATIONAL_CUISINE(69),
    ITALIAN_CUISINE(70),
    JAPANESE_SUSHI_CUISINE(71),
    JEWISH_CUISINE(72),
    KOREAN_CUISINE(73),
    LOCAL_CUISINE(74),
    MEDITERRANEAN_CUISINE(75),

    MEXICAN_CUISINE(76),
    NOUVELLE_CUISINE_CUISINE(77),
    OTHER_CUISINE(78),
    PERSIAN_CUISINE(79),
    PORTUGUESE_CUISINE(80),
    RUSSIAN_CUISINE(81),
    SCANDINAVIAN_CUISINE(82),
    SEAFOOD_CUISINE(83),
    SNACKS_FINGERFOOD_CUISINE(84),
    SOUTH_AMERICAN_CUISINE(85),
    SPANISH_TAPAS_CUISINE(86),
    STEAKHOUSE_CUISINE(87),
    SWEDISH_CUISINE(88),
    SWISS_CUISINE(89),
    THAI_CUISINE(90),
    TURKISH_CUISINE(91),
    VEGETARIAN_CUISINE(92),
    VIETNAMESE_CUISINE(93),
    WHOLE_FOOD_CUISINE(94),
    WINE_TAVERN_CUISINE(95),
    AMERICAN_CUISINE(96),

    /**
     * Keeps id 97 taken, inside the cuisine range that isCousineType checks.
     */
    UNUSED_DUMMY_97 (97),// UNUSED

    PAKISTANI_CUISINE(98),
    NUMBER_OF_REVIEWS_IN_HOTELS_COMBINED(99),
    CLEANLINESS_RATING(100),
    SERVICE_RATING(101),
    FACILITIES_RATING(102),
    LOCATION_RATING(103),
    PRICING_RATING(104),
    ROOMS_RATING(105),
    AGE_GROUP(106),
    TOUR_DURATION_SORT(107),
    MAXIMUM_TOUR_GROUP_SIZE(108),
    TYPE_NAME(109),
    TOUR_OPERATOR_NAME(110),
    HIGHLIGHT(111),
    INSIDER_TIP(112),
    EXT_IMAGE_URL(113),
    INTERESTED(114),
    TOPIC(115),
    NEIGHBORHOOD(116),
    MUSIC_STYLES(117),
    PARK_ACTIVITIES(118),
    EXTRAS(119),
    GENRE(120),
    CATEGORY(121),
    ROUTE(122),
    STYLE(123),
    SPECIAL_EXTRA(124),
    ATMOSPHERE(125),
    CLIENTELE(126),
    /**
     * Uses the three-argument constructor. That constructor sets only id and hide, so this
     * constant is hidden and linkable keeps its default false despite the second argument.
     */
    LOCATION_URL(127, false, true),
    /**
     * Ids 128 and 129, and those between 132 and 138 or between 144 and 151, have no constant, so
     * getType returns UNKNOWN for them.
     */
    MAP_TRACK(130),
    MAP_WAY_POINT(131),
    POI_IMAGE_OVERLAY(132),
    TOUR_DURATION_FILTERING(138),
    TOUR_PRICE_FILTER(139),
    TOUR_PRICE_SORT_EUROCENTS(140),
    LOCATION_IMAGE_OVERLAY_ICON(141),
    ACCOMMODATION_FROM_PRICE_EUROCENTS(142),
    EXPIRATION_DATE(143),
    DISCOUNT_PERCENT(144),

    MASTERCARD_ACCEPTED(151);

    // discoverable facts ids
    public static final int[] FILTERABLE_FACTS = new int[]{
            TOUR_DURATION_SORT.getId(),
            PRICE_LEVEL.getId(),
            CLASSIFICATION.getId(),
            INTERESTED.getId(),
            TOPIC.getId(),
            NEIGHBORHOOD.getId(),
            MUSIC_STYLES.getId(),
            PARK_ACTIVITIES.getId(),
            EXTRAS.getId(),
            GENRE.getId(),
            CATEGORY.getId(),
            CUISINE.getId(),
            TYPE_NAME.getId(),

            TOUR_PRICE_FILTER.getId(),
            TOUR_DURATION_FILTERING.getId()
    };

    /**
     * Inclusive bounds covering AFRICAN_CUISINE (44) through PAKISTANI_CUISINE (98); CUISINE
     * itself (32) lies outside the range.
     */
    private static final int CUISINE_ID_START = 44;
    private static final int CUISINE_ID_END = 98;

    /**
     * Defaults that stay in place unless a constructor overrides them.
     */
    private boolean linkable = false;
    private boolean hide = false;

    private int id;

    FactType(int id) {
        this.id = id;
    }

    FactType(int id, boolean linkable) {
        this.id = id;
        this.linkable = linkable;
    }

    /**
     * The linkable argument is not assigned here; only id and hide are stored.
     */
    FactType(int id, boolean linkable, boolean hide) {
        this.id = id;
        this.hide = hide;
    }

    public int getId() {
        return id;
    }

    public boolean isLinkable() {
        return linkable;
    }

    public boolean hide() {
        return hide;
    }

    public static boolean isCousineType(int hardFactID) {
        // For example, 44 and 98 give true, while 32 and 99 give false. The value 97 also gives
        // true.
        return hardFactID >= CUISINE_ID_START && hardFactID <= CUISINE_ID_END;
    }

    public static FactType getType(int typeId) {
        // Scans every constant on each call, and values() returns a fresh array each time.
        for (FactType type : values()) {
            if (type.getId() == typeId) return type;
        }
        // UNKNOWN also has id 3, so getType(3) and getType(999) return the same constant.
        return UNKNOWN;
    }
}
