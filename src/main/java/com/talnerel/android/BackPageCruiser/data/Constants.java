/*
 * Holds the app's static values: database names and versions, preference keys, mode codes for the
 * main screen, post list and post view, date patterns, HTML wrappers, URL fragments for site
 * requests, section and category slugs, broadcast action names and service modes. Other classes
 * read these fields directly, so changing a value changes it everywhere it is used.
 */
package com.talnerel.android.BackPageCruiser.data;

import android.annotation.SuppressLint;

public class Constants {

	/**
	 * BPCDB passes this version to BPCDBHelper. Raising it makes onUpgrade run, and onUpgrade only
	 * has steps up to oldVersion < 4, so any schema change at a new version needs its own step
	 * there.
	 */
	public static final int DB_VERSION = 4;
	/**
	 * APPDB passes this version to APPDBHelper. It is separate from DB_VERSION and does not need
	 * to match it.
	 */
	public static final int APP_DB_VERSION = 3;


	public static final String APPLICATION_PREFERENCES = "BPC_Prefs";

	// preference keys
	public static final String PREFS_FEEDS_ONLINE_ONLY = "feedsOnlineOnly";
	public static final String PREFS_HI_RES = "highResPreviews";
	public static final String PREFS_AGE = "ageDisclaimer";
	public static final String PREFS_LOCATION = "locationName";
	public static final String PREFS_SERVER = "locationServer";
	public static final String PREFS_REGION = "serverRegion";

	// main ui
	public static final int MODE_BROWSE = 1;
	/**
	 * The main-screen modes are distinct values from 1 to 5, so code can switch on them without
	 * overlap.
	 */
	public static final int MODE_SEARCH = 2;
	public static final int MODE_FEED = 3;
	public static final int MODE_FAVORITES = 4;
	public static final int MODE_SAVED_FEED = 5;

	// post list ui
	public static final int BUTTON_MODE_NONE = 0;
	/**
	 * The post-list button modes run from 0 to 4, with 0 meaning no buttons.
	 */
	public static final int BUTTON_MODE_FAV = 1;
	public static final int BUTTON_MODE_FAVDEL = 2;
	public static final int BUTTON_MODE_FILTERLIST = 3;
	public static final int BUTTON_MODE_FEEDDEL = 4;
	
	// post view ui
	public static final int POST_VIEW_MODE_FEED = 0;
	public static final int POST_VIEW_MODE_FAVORTITE = 1;
	public static final int POST_VIEW_MODE_BROWSE = 2;

	/**
	 * These are SimpleDateFormat patterns: "h" with "aa" gives a 12-hour clock with an AM/PM
	 * marker, and "EEE" gives the short day name.
	 */
	public static final String APPLICATION_DATE_FORMAT = "EEE, d MMM yyyy h:mm aa";
	public static final String APPLICATION_DATE_FORMAT_SHORT = "EEE h:mm aa";
	/**
	 * HH (24-hour) together with the numeric Z zone offset matches the RFC 822 date style used in
	 * RSS feeds.
	 */
	public static final String BACKPAGE_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
	public static final String BACKPAGE_DATE_FORMAT_FULL_VIEW = "EEE, MMM d, yyyy hh:mm aa";
	public static final String BACKPAGE_DATE_FORMAT_FULL_VIEW_AU = "EEE, d MMM yyyy, hh:mm aa";

	public static final String DB_NAME = "BPC.db";
	public static final String APP_DB_NAME = "APPDB.db";

	@SuppressLint("SdCardPath")
	public static final String DB_PATH = "/data/data/com.talnerel.android.BackPageCruiser/databases/";

	/**
	 * Post HTML is wrapped between HTML_HEAD and HTML_TAIL, and the viewport meta tag sets
	 * target-densitydpi to the device's own dpi.
	 */
	public static final String HTML_HEAD = "<html><head><meta name=viewport content=target-densitydpi=device-dpi/></head><body>";
	public static final String HTML_TAIL = "</body></html>";

	// Backpage Related Constants Below;
	public static final int BP_FULL_VIEW_MAX_RESULTS = 100;
	public static final int BP_FULL_VIEW_PAGE_SIZE = 20;

	public static final CharSequence BP_NO_MATCHES = "No matches found.";

	public static final String AFFILIATE_ID = "YOUR_AFFILIATE_ID";
	/**
	 * The affiliate parameter is built once, at class initialization, by prefixing AFFILIATE_ID
	 * with "&id=".
	 */
	public static final String BP_AFFILIATE_COMPONENT = "&id=" + AFFILIATE_ID;
	public static final String BP_FULL_VIEW_PAGE_COMPONENT = "&page=";
	/**
	 * Only this fragment and BP_XML_URL_COMPONENT contain "?", so the "&"-prefixed fragments can
	 * only follow one of them in a URL's query string.
	 */
	public static final String BP_FULL_VIEW_URL_COMPONENT = "?layout=full";
	public static final String BP_KEYWORD_COMPONENT = "&keyword=";
	public static final String BP_XML_URL_COMPONENT = "online/exports/rss.xml?";

	/**
	 * The eleven section slugs, each paired with the CAT_ array of the same name.
	 */
	public static final String[] SECTIONS = new String[] {
			"places", "community", "buyselltrade", "automotive", "musician",
			"rentals", "realestate", "employment", "personals", "adult",
			"services" };

	/**
	 * Each CAT_ array lists the category slugs for one SECTIONS entry.
	 */
	public static final String[] CAT_PLACES = new String[] { "barsclubs",
			"events", "salons", "restaurants" };

	public static final String[] CAT_COMMUNITY = new String[] { "childcare",
			"classes", "general", "groups", "lostandfound", "volunteers" };

	public static final String[] CAT_BUYSELLTRADE = new String[] {
			"antiquesforsale", "appliancesforsale", "boatsforsale",
			"businessforsale", "clothingforsale", "electronicsforsale", "farm",
			"free", "furnitureforsale", "household", "miscforsale",
			"petsforsale", "sportsequipforsale", "ticketsforsale",
			"toolsforsale", "wantedtrade", "yardsale" };

	public static final String[] CAT_AUTOMOTIVE = new String[] {
			"autopartsforsale", "autoservices", "autosforsale" };

	public static final String[] CAT_MUSICIAN = new String[] {
			"musicequipforsale", "musicinstruction", "musicianwanted",
			"musicianservices", "plugband" };

	public static final String[] CAT_RENTALS = new String[] {
			"apartmentsforrent", "commercialforrent", "miscforrent",
			"rentalswanted", "roommates", "vacationforrent" };

	public static final String[] CAT_REALESTATE = new String[] {
			"commercialforsale", "homesforsale", "landforsale",
			"miscrealestate", "reaelstatewanted" };

	public static final String[] CAT_EMPLOYMENT = new String[] {
			"accountingjobs", "adminofficejobs", "computerjobs",
			"customerservicejobs", "domesticjobs", "driverjobs",
			"educationjobs", "focusgroups", "jobwanted", "managementjobs",
			"medicalhealthjobs", "miscjobs", "realestatejobs",
			"restaurantretailjobs", "salesjobs", "salonjobs", "auditions",
			"tradesjobs" };

	public static final String[] CAT_PERSONALS = new String[] {
			"menseekmen", "menseekwomen", "womenseekmen", "womenseekwomen" };

	public static final String[] CAT_ADULT = new String[] { "adultjobs",
			"bodyrubs", "domination", "femaleescorts", "maleescorts",
			"datelines", "strippers", "transsexualescorts" };

	public static final String[] CAT_SERVICES = new String[] { "bizopps",
			"businessservices", "cleaningservices", "computerservices",
			"creativeservices", "financialservices", "healthservices",
			"homeimprovement", "labormoving", "lawnservices", "legalservices",
			"miscservices", "realestateservices", "therapeuticmassage" };

	public static final String DEFAULT_LOCATION = "http://dallas.backpage.com/";
	// Keep in sync with DEFAULT_LOCATION
	public static final String DEFAULT_SERVER = "http://dallas.backpage.com/";

	public static final int MAX_PAGES = 5; // set the number of maximum pages
																					// to go through

	// broadcast actions
	public static final String ACTION_FEED_UPDATED = "com.talnerel.android.BackPageCruiser.FEED_UPDATED";
	public static final String ACTION_SECTION_CONFIGURED = "com.talnerel.android.BackPageCruiser.SECTION_CONFIGURED";

	// service modes
	public static final int SERVICE_MODE_SAVE = 1;
	public static final int SERVICE_MODE_UPDATE = 2;

	// Reply activity request codes
	public static final int REQUEST_CODE_REPLY = 39;

	/**
	 * SECTIONS[2] is "buyselltrade" (0 is places, 1 is community), so this index must move if the
	 * SECTIONS order changes.
	 */
	public static final int BUY_SELL_TRADE_INDEX = 2;
}
