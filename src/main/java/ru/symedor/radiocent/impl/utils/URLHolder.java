package ru.symedor.radiocent.impl.utils;

/**
 * The Class URLHolder.
 */
public class URLHolder {
    /**
     * The Constant BANNER_BASE_URL.
     */
    public static final String BANNER_BASE_URL = System.getProperty("radiocent.banner.url", "http://203.0.113.10");

    /**
     * The Constant YANDEX_BANNER_URL.
     */
    public static final String YANDEX_BANNER_URL = "https://play.google.com/store/apps/details?id="
            + "com.yandex.browser&referrer=REFERRER_ID";

}
