/*
 * Gathers the app's fixed values in one place: web addresses for community and membership pages,
 * local broadcast action names, companion status codes, ad unit identifiers, and the sizes and
 * colors for home page ad bubbles and icons. Every member is static final and is a String or
 * primitive set from a literal. Java therefore treats each one as a compile-time constant and
 * copies its value into every class that reads it, so after changing one, every class that uses it
 * must be recompiled as well.
 */
package com.solberix.tracker.utils;

public class Constants {

    // general
    public final static String web_social_base_url = "https://community.example";

    // ads txt
    public static final String ad_text = "Say goodbye to ads";
    /**
     * Kept as an int, so readers compare it to a number rather than test it as a flag.
     */
    public static final int ad_text_hide = 0;

    // broadcasts
    public static final String BROADCAST_SHOULD_IGNORE_MORE_CYCLE_ALERT = "ShouldIgnoreMoreCycleAlert";
    /**
     * Receivers match on the string value, not on the constant's name, so sender and receiver must
     * both use exactly this value; the value's wording differs from the name.
     */
    public static final String BROADCAST_HEALTH_CHALLENGES_NEEDED_ACTIONS_COUNT_CHANGE = "HealthNotificationCountChange";

    // Ptracker companion related
    public static final int PTCompanion_STATUS_NONE = 0;
    /**
     * Companion statuses are plain int codes 0, 1 and 2, and must stay distinct so that a stored
     * or compared status maps to exactly one state.
     */
    public static final int PTCompanion_STATUS_PENDING = 1;
    public static final int PTCompanion_STATUS_ACTIVE = 2;

    // Patron IAP
    public final static String patron_product_ids = "com.gpapps.ptracker.patronannually";
    /**
     * Stored as a String, not a number, so any code doing arithmetic with it has to parse it
     * first, and a non-numeric value would fail there rather than here.
     */
    public final static String patron_product_factor = "12";

    // Patron URLs
    public final static String join_patron_homepage_url = "https://community.example/patron/patron_join_english.php";

    /**
     * Each patron entry point below reads its own constant, and these currently hold the same
     * page, so sending one screen elsewhere means editing only its own constant.
     */
    public final static String join_patron_settings_url = "https://community.example/patron/patron_join_english.php/";

    // For removing ads
    public final static String join_patron_ads_url = "https://community.example/patron/patron_join_english.php/";

    // For calendar banner
    public final static String join_patron_calendar_url = "https://community.example/patron/patron_join_english.php/";

    // For charts
    public final static String join_patron_charts_url = "https://community.example/patron/patron_join_english.php/";

    // For TTC chart
    public final static String join_patron_ttc_chart_url = "https://community.example/patron/patron_join_english.php/";

    // For TTC notifications
    public final static String join_patron_ttc_notifications_url = "https://community.example/patron/patron_join_english.php/";

    public final static String bt_default_link = "http://www.partner.example";

    // Patron Benefits URL
    public final static String patron_member_home_url = "https://community.example/patron_perks_english.php";

    // Patron Members messages in other languages
    public static final String join_patron_japanese_url = "http://pages.example/joinpatron_japanese/";
    /**
     * Each language has a join page in this list and a member page in the matching list below, so
     * adding a language means adding one of each.
     */
    public static final String join_patron_german_url = "http://pages.example/joinpatron_german/";
    public static final String join_patron_italian_url = "http://pages.example/joinpatron_italian/";
    public static final String join_patron_french_url = "http://pages.example/joinpatron_french/";
    public static final String join_patron_korean_url = "http://pages.example/joinpatron_korean/";
    public static final String join_patron_ch_simplified_url = "http://pages.example/joinpatron_chinesesimp/";
    public static final String join_patron_ch_trad_url = "http://pages.example/joinpatron_chinesetrad/";
    public static final String join_patron_portuguese_url = "http://pages.example/joinpatron_portuguese/";
    public static final String join_patron_spanish_url = "http://pages.example/joinpatron_spanish/";
    public static final String join_patron_russian_url = "http://pages.example/joinpatron_russian/";
    public static final String join_patron_dutch_url = "http://pages.example/joinpatron_dutch/";
    public static final String join_patron_swedish_url = "http://pages.example/joinpatron_swedish/";

    /**
     * Member counterparts of the join pages above, in the same language order.
     */
    public static final String patron_member_japanese_url = "http://pages.example/patronmember_japanese/";
    public static final String patron_member_german_url = "http://pages.example/patronmember_german/";
    public static final String patron_member_italian_url = "http://pages.example/patronmember_italian/";
    public static final String patron_member_french_url = "http://pages.example/patronmember_french/";
    public static final String patron_member_korean_url = "http://pages.example/patronmember_korean/";
    public static final String patron_member_ch_simplified_url = "http://pages.example/patronmember_chinesesimp/";
    public static final String patron_member_ch_trad_url = "http://pages.example/patronmember_chinesetrad/";
    public static final String patron_member_portuguese_url = "http://pages.example/patronmember_portuguese/";
    public static final String patron_member_spanish_url = "http://pages.example/patronmember_spanish/";
    public static final String patron_member_russian_url = "http://pages.example/patronmember_russian/";
    public static final String patron_member_dutch_url = "http://pages.example/patronmember_dutch/";
    public static final String patron_member_swedish_url = "http://pages.example/patronmember_swedish/";

    // DFP for calendar view banner
    public static final String ads_dfp_publisher_id = "YOUR_NETWORK_CODE";

    /**
     * Holds the same value as the calendar banner unit on the next constant.
     */
    public static final String ads_dfp_bannerview_unit_id = "/YOUR_PARENT_NETWORK_CODE,YOUR_NETWORK_CODE/PeriodTracker_MM_Android_320x50";

    /**
     * DFPAdViewHelper.getAdID returns this unit for every request, whatever its argument.
     */
    public static final String ads_dfp_bannerview_calendar_unit_id = "/YOUR_PARENT_NETWORK_CODE,YOUR_NETWORK_CODE/PeriodTracker_MM_Android_320x50";

    // DFP for home page native ad
    public static final String ads_custom_native_ad_unit_id2 = "/YOUR_NETWORK_CODE/custom_homepage_ad_android2";
    public static final String ads_custom_native_ad_unit_id = "/YOUR_NETWORK_CODE/custom_homepage_ad_android";
    /**
     * A template id rather than an ad unit path, so unlike the units around it, it has no leading
     * slash.
     */
    public static final String ads_custom_native_template_id = "YOUR_NATIVE_TEMPLATE_ID";

    // DFP for home page native ad
    public static final String ads_custom_homepage_pregnancy = "/YOUR_NETWORK_CODE/custom_homepage_ad_pregnancy_android";

    // DFP for home page native ad
    public static final String ads_custom_homepage_ttc = "/YOUR_NETWORK_CODE/custom_homepage_ad_ttc_android";

    // DFP for interstitial ad
    public static final String ads_custom_homepage_interstitial_ttc = "/YOUR_NETWORK_CODE/custom_homepage_interstitial_ad_ttc_android";

    // DFP for interstitial ad
    public static final String ads_custom_homepage_interstitial_ad_unit_id = "/YOUR_NETWORK_CODE/custom_homepage_interstitial_ad_android3";
    public static final String ads_custom_homepage_interstitial_template_id = "YOUR_INTERSTITIAL_TEMPLATE_ID";

    // DFP for interstitial ad
    public static final String ads_custom_homepage_interstitial_pregnancy = "/YOUR_NETWORK_CODE/custom_homepage_interstitial_ad_pregnancy_android";

    // Home page Ads - Bubbles
    public static final boolean hp_ad_notification_badgeon_glowoff = true;

    /**
     * These are doubles with no unit recorded here, so they take whatever unit the drawing code
     * applies.
     */
    public static final double hp_ad_bubble_corner_radius = 10;
    public static final double hp_ad_bubble_font_size = 14.0;
    /**
     * Colors are strings in #AARRGGBB form with alpha first, so FF makes the normal bubble opaque.
     */
    public static final String hp_ad_bubble_bg_color = "#FF4A9D9B";
    public static final String hp_ad_bubble_text_color = "#FFFFFFFF";

    /**
     * Alpha 00 makes the viewed bubble background fully transparent, so only the text color shows
     * against what is behind it.
     */
    public static final String hp_ad_viewed_bubble_bg_color = "#00000000";
    public static final String hp_ad_viewed_bubble_text_color = "#FF4B0000";

    public static final String hp_ad_advertise_here_link = "https://apps.example/sponsors/";

    public static final double hp_ad_icon_corner_radius = 6.0;
    public static final double hp_ad_icon_glow_radius = 4.0;
    /**
     * Opacity is a fraction, so 0.80 lets a fifth of what lies behind show through the glow.
     */
    public static final double hp_ad_icon_glow_opacity = 0.80;
    /**
     * Width and height are equal, so the icon is a 29 by 29 square.
     */
    public static final double hp_ad_icon_width = 29.0;
    public static final double hp_ad_icon_height = 29.0;
}
