/*
 * Decides whether ad banners should be shown, builds the banner request URL for a device's screen
 * and opens a clicked banner's target. needBanner turns banners off when one particular browser
 * package is installed. The URL builders map the device width (horizontal) or height (vertical) to
 * a fixed size string from phoneTypes or tabletTypes and append it to the JSON endpoint.
 * clickBanner reads the target URL from the view tag, which BannerLoader sets when a banner image
 * is loaded, so a click can only open something after a load has succeeded.
 */
package ru.symedor.radiocent.impl.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import ru.symedor.radiocent.impl.domain.Device;

public class BannerHelper {

    private static final String YANDEX_BROUSER_PACKAGE = "com.yandex.browser";

    /**
     * Every request starts with this prefix, followed by type=phone or type=tablet and then
     * &size=WxH.
     */
    private static final String BANNER_BASE_URL = URLHolder.BANNER_BASE_URL + "/json.php?";

    private static final String PHONE_TYPE_DEVICE  = "phone";

    private static final String TABLET_TYPE_DEVICE  = "tablet";

    private static final String SIZE_PARAM  = "size=";

    private static final String TYPE_DEVICE_PARAM  = "type=";

    /**
     * Sizes are picked by fixed index below, so reordering or inserting entries here changes which
     * size each width range requests.
     */
    private static String phoneTypes[] = {"200x200","200x300","216x36","250x250","300x50","300x250",
        "320x50","320x480","468x60","480x32","480x320","640x960","728x90","314x49"};

    private static String tabletTypes[] = {"120x600","160x600","200x200","200x300","240x400",
        "250x250","300x250","300x600","320x50","336x280","428x90","468x60","500x500","728x90","768x1024","970x90","1024x90","1024x768"};

    /**
     * Returns true unless the package in YANDEX_BROUSER_PACKAGE is installed.
     */
    public static boolean needBanner(Context context) {
        PackageManager manager = context.getPackageManager();
        boolean result = true;
        try {
            // When the package is absent this throws NameNotFoundException, which is swallowed and
            // leaves result true.
            ApplicationInfo yandexBrouserInfo = manager.getApplicationInfo(YANDEX_BROUSER_PACKAGE,
                    0);
            if(yandexBrouserInfo != null) {
                result = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        return result;
    }

    /**
     * Picks the widest listed size that fits the width. For example, a phone 350 wide falls in
     * 320..467 and gets phoneTypes[6], giving BANNER_BASE_URL +
     * "/json.php?type=phone&size=320x50". Phones narrower than 300 get "216x36".
     */
    public static String getHorizontalBannerUrl(Device device) {
        int width = device.getWidth();
        if(device.isPhone()) {
            if(width < 300) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + PHONE_TYPE_DEVICE + "&" + SIZE_PARAM + phoneTypes[2];
            } if(width >= 300 && width < 314 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + PHONE_TYPE_DEVICE + "&" + SIZE_PARAM + phoneTypes[4];
            } else if(width >= 314 && width < 320 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + PHONE_TYPE_DEVICE + "&" + SIZE_PARAM + phoneTypes[13];
            }  else if(width >= 320 && width < 468 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + PHONE_TYPE_DEVICE + "&" + SIZE_PARAM + phoneTypes[6];
            } else if(width >= 468 && width < 480 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + PHONE_TYPE_DEVICE + "&" + SIZE_PARAM + phoneTypes[8];
            } else if(width >= 480 && width < 728 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + PHONE_TYPE_DEVICE + "&" + SIZE_PARAM + phoneTypes[9];
            } else if(width >= 728 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + PHONE_TYPE_DEVICE + "&" + SIZE_PARAM + phoneTypes[12];
            }
        } else {
            // Tablet ranges: below 428 gives "320x50", 428..467 gives "428x90", 468..727 gives
            // "468x60", 728..969 gives "728x90", 970..1023 gives "970x90", and 1024 or more gives
            // "1024x90".
            if(width < 428 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + TABLET_TYPE_DEVICE + "&" + SIZE_PARAM + tabletTypes[8];
            } else if(width >= 428 && width < 468 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + TABLET_TYPE_DEVICE + "&" + SIZE_PARAM + tabletTypes[10];
            } else if(width >= 468 && width < 728 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + TABLET_TYPE_DEVICE + "&" + SIZE_PARAM + tabletTypes[11];
            } else if(width >= 728 && width < 970 ) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + TABLET_TYPE_DEVICE + "&" + SIZE_PARAM + tabletTypes[13];
            } else if(width >= 970 && width < 1024) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + TABLET_TYPE_DEVICE + "&" + SIZE_PARAM + tabletTypes[15];
            } else if(width >= 1024) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + TABLET_TYPE_DEVICE + "&" + SIZE_PARAM + tabletTypes[16];
            }
        }
        return null;
    }

    /**
     * Only tablets at least 600 high get a vertical banner, always the "160x600" size. Phones and
     * shorter tablets get null.
     */
    public static String getVerticalBannerUrl(Device device) {
        if(device.isPhone()) {
            return null;
        } else {
            int height = device.getHeight();
            if(height >= 600) {
                return BANNER_BASE_URL + TYPE_DEVICE_PARAM + TABLET_TYPE_DEVICE +
                        "&" + SIZE_PARAM + tabletTypes[1];
            } else {
                return null;
            }
        }
    }

    /**
     * The tag must hold the target URL string that BannerLoader stored with the image.
     */
    public static void clickBanner(View v, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and selector leaves the activity to be resolved by action,
        // category and data alone, so any browsable handler for the URI can open it.
        intent.setComponent(null);
        intent.setSelector(null);
        context.startActivity(intent);
    }
}
