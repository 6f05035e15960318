/*
 * Names the CRM notification attributes as key strings, grouped by scenario: preview, no guide and
 * event based discount. Each key is declared once as a constant and then listed in one of two
 * arrays, one for keys whose values are text and one for keys whose values are integers, so a
 * caller can walk a whole group by value type.
 */
package com.garsavex.notification.crm;

/**
 * This class stores several string constants in order to minimize code re-factoring when one
 * adds a new parameter there is to change it only in just one place, instead of changing in many.
 */
public final class CrmNotificationAttributes {

    // string attributes

    /*
      * Preview CRM scenario
      */
    public static final String CRM_PREVIEW_NOTIFICATION_TEXT_STEP_1 =
            "mobile_crm_preview_notification_text_step_1";

    /**
     * Step keys differ only in their trailing digit, so adding a step 4 means a new constant here
     * and a new entry in the string array below.
     */
    public static final String CRM_PREVIEW_NOTIFICATION_TEXT_STEP_2 =
            "mobile_crm_preview_notification_text_step_2";
    public static final String CRM_PREVIEW_NOTIFICATION_TEXT_STEP_3 =
            "mobile_crm_preview_notification_text_step_3";

    /*
      * No guide CRM scenario
      */
    public static final String CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_1 =
            "mobile_crm_no_guide_notification_text_step_1";
    public static final String CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_2 =
            "mobile_crm_no_guide_notification_text_step_2";
    public static final String CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_3 =
            "mobile_crm_no_guide_notification_text_step_3";
    /**
     * The title is the only text key in this scenario without a step number, yet it still belongs
     * in the string array.
     */
    public static final String CRM_NO_GUIDE_TITLE =
            "mobile_crm_no_guide_title";

    // integer attributes
    /*
     * Preview CRM scenario
     */
    public static final String CRM_PREVIEW_NOTIFICATION_HOURS_STEP_1 =
            "mobile_crm_preview_notification_hours_step_1";

    /**
     * Hours keys carry integer values, so they go in the integer array rather than the string one,
     * even though the constants themselves are strings.
     */
    public static final String CRM_PREVIEW_NOTIFICATION_HOURS_STEP_2 =
            "mobile_crm_preview_notification_hours_step_2";
    public static final String CRM_PREVIEW_NOTIFICATION_HOURS_STEP_3 =
            "mobile_crm_preview_notification_hours_step_3";

    /*
     * No guide CRM scenario
     */
    public static final String CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_1 =
            "mobile_crm_no_guide_notification_timeout_step_1";
    /**
     * In this scenario the integer keys are named timeouts rather than hours, and the code here
     * fixes no unit for them.
     */
    public static final String CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_2 =
            "mobile_crm_no_guide_notification_timeout_step_2";
    public static final String CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_3 =
            "mobile_crm_no_guide_notification_timeout_step_3";
    /**
     * Unlike the step keys, the final repeat interval has no step number and follows step 3 in the
     * integer array.
     */
    public static final String CRM_NO_GUIDE_NOTIFICATION_FINAL_REPEAT_INTERVAL =
            "mobile_crm_no_guide_notification_final_repeat_interval";

    /*
    * Event based discount CRM scenario
    */
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_1 =
            "mobile_crm_upsell_notification_text_step_1";
    /**
     * The constant names say event based discount while the key values use an upsell prefix; code
     * that compares or looks up keys sees only the value string, not the constant name.
     */
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_2 =
            "mobile_crm_upsell_notification_text_step_2";
    public static final String CRM_EVENT_BASED_DISCOUNT_PROMOTION_TEXT =
            "mobile_crm_upsell_promotion_text";
    /**
     * The product id and the coupon code are grouped with the string attributes, not the integer
     * ones.
     */
    public static final String CRM_EVENT_BASED_DISCOUNT_PRODUCT_ID =
            "mobile_crm_upsell_product_id";
    public static final String CRM_EVENT_BASED_DISCOUNT_PRODUCT_COUPON_CODE =
            "mobile_crm_upsell_product_coupon_code";


    /**
     * These three hours keys close the integer array; with them, each of the 22 keys in this class
     * appears in exactly one array, 12 string and 10 integer.
     */
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_1 =
            "mobile_crm_upsell_notification_hours_step_1";
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_2 =
            "mobile_crm_upsell_notification_hours_step_2";
    public static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_3 =
            "mobile_crm_upsell_notification_hours_step_3";

    /**
     * Contains all crm notification attributes which are of type string.
     */
    public static final String[] CRM_NOTIFICATION_STRING_ATTRIBUTES = {
            CRM_PREVIEW_NOTIFICATION_TEXT_STEP_1,
            CRM_PREVIEW_NOTIFICATION_TEXT_STEP_2,
            CRM_PREVIEW_NOTIFICATION_TEXT_STEP_3,
            CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_1,
            CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_2,
            CRM_NO_GUIDE_NOTIFICATION_TEXT_STEP_3,
            CRM_NO_GUIDE_TITLE,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_1,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_TEXT_STEP_2,
            CRM_EVENT_BASED_DISCOUNT_PROMOTION_TEXT,
            CRM_EVENT_BASED_DISCOUNT_PRODUCT_ID,
            CRM_EVENT_BASED_DISCOUNT_PRODUCT_COUPON_CODE

    };

    /**
     * Contains all crm notification attributes which are of type integer.
     */
    public static final String[] CRM_NOTIFICATION_INTEGER_ATTRIBUTES = {
            CRM_PREVIEW_NOTIFICATION_HOURS_STEP_1,
            CRM_PREVIEW_NOTIFICATION_HOURS_STEP_2,
            CRM_PREVIEW_NOTIFICATION_HOURS_STEP_3,
            CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_1,
            CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_2,
            CRM_NO_GUIDE_NOTIFICATION_TIMEOUT_STEP_3,
            CRM_NO_GUIDE_NOTIFICATION_FINAL_REPEAT_INTERVAL,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_1,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_2,
            CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_HOURS_STEP_3
    };
}
