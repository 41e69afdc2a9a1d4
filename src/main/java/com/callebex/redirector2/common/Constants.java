/*
 * Shared string constants: four base URLs, one account type value and three key names for
 * arguments and a password parameter; nothing here computes.
 */
package com.callebex.redirector2.common;

public class Constants {

    public static final String KOREA_URL = "https://manager.korea.example";
    public static final String JAPAN_URL = "https://manager.japan.example";
    public static final String CHINA_URL = "https://manager.china.example";
    public static final String STAGING_URL = "https://staging.korea.example";
    public static final String ACCOUNT_TYPE = "com.callebex";
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String PARAM_USER_PASS = "USER_PASS";
}
