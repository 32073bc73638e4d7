package com.elredex;

import android.content.Context;

public final class Config {

  public static final String BASE_URL_STAGING = "https://staging.shopfront.example";
  public static final String BASE_URL_STAGING_SECURE = "https://secure.staging.shopfront.example";
  public static final String BASE_URL_PRODUCTION = "https://www.shopfront.example";
  public static final String BASE_URL_PRODUCTION_SECURE = "https://secure.shopfront.example";
  public static final String BASE_URL_DEV = "http://shopfront.devzone.example";
  public static final String BASE_URL_DEV_SECURE = "https://secure.shopfront.devzone.example";

  /**
   * Only this pair of base URLs is in use. Change it together with BASE_URL_SECURE, because the
   * push token cookie is set on both.
   */
  public static final String BASE_URL = BASE_URL_PRODUCTION;
  public static final String BASE_URL_SECURE = BASE_URL_PRODUCTION_SECURE;
	public static final String SERVER_NAME = "";

    /** User agent format string for {@link #userAgent(Context)} */
	private static final String USER_AGENT_FORMAT = "ShopfrontWrapperApp/%s";

    private Config() {}

    /**
     * Return a user agent string for the web view.
     *
     * The full user agent will always be {@code USER_AGENT_FORMAT} formatted with the current
     * app version string.
     */
    public static String userAgent(Context context) {
        // The version string fills the format, so "2.3" gives "ShopfrontWrapperApp/2.3".
        String version = JossApplication.getAppVersionString(context);
        return String.format(USER_AGENT_FORMAT, version);
    }
}
