package com.miretra.api;

import java.text.SimpleDateFormat;

/**
 * App-wide constant values.
 */
public class Constants {

	// key of the festival id in the shared preferences and in APP_GLOBALS
	public static final String APP_ID = "APP_ID";

	// log tag, and whether logEvent writes to the log at all
	public static final String LOG_APP = "MireTra";
	public static final boolean IN_DEBUG_MODE = true;

	// milliseconds a banner shows when it has no duration of its own
	public static final int AD_ROTATION = 5000;

	// format of the dates the queries return (MireTraAPI.initAPI sets it to UTC)
	public static final SimpleDateFormat QUERY_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// the package tier of this build (the calendar and listing screens ask for it)
	public static final PackageType PACKAGE_TYPE = PackageType.GOLD;
}
