/*
 * Static registry of stream URLs grouped by integer key, with a cursor for trying them in order.
 * addUrl appends a URL and user-agent pair to its key's list. sortKeysDescending puts the highest
 * key first. getNextUrl then walks every URL of the current key before moving to the next key. The
 * cursor state (currentKey, currentUrl) is shared by all callers until clear resets it.
 */
package ru.symedor.radiocent.impl.utils;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.obnolio.utilcommons.StringUtils;

public class StationUrlHolder {

    public static final String URL = "url";
    public static final String USER_AGENT = "userAgent";

    private static List<Integer> keys = new ArrayList<Integer>();

    @SuppressLint("UseSparseArrays")
    private static Map<Integer, List<Map<String, String>>> urls = new HashMap<Integer, List<Map<String, String>>>();
    private static int currentKey = 0;
    private static int currentUrl = -1;

    /**
     * A key that does not parse as an int drops the URL silently. A repeated key appends to that
     * key's existing list.
     */
    public static void addUrl(String key, String url, String userAgent) {
        Integer intKey = 0;
        if (StringUtils.isEmpty(userAgent)) {
            userAgent = "RadioCent";
        }

        try {
            intKey = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put(URL, url);
        map.put(USER_AGENT, userAgent);
        if (keys.contains(intKey)) {

            urls.get(intKey).add(map);
        } else {
            keys.add(intKey);
            List<Map<String, String>> bitrateUrls = new ArrayList<Map<String, String>>();
            bitrateUrls.add(map);
            urls.put(intKey, bitrateUrls);
        }

    }

    /**
     * Iteration follows the order of keys, so this should run after all addUrl calls and before
     * getNextUrl. An empty holder is fully reset instead.
     */
    public static void sortKeysDescending() {
        if (keys.isEmpty() || urls.isEmpty()) {
            clear();
            return;
        }

        Collections.sort(keys, new Comparator<Integer>() {
            @Override
            public int compare(Integer object1, Integer object2) {
                if (object1 == object2) {
                    return 0;
                } else if (object1 < object2) {
                    return 1;
                }
                return -1;
            }
        });
    }

    public static void clear() {
        keys.clear();
        urls.clear();
        currentKey = 0;
        currentUrl = -1;
    }

    public static int getCountBitrates() {
        return keys.size();
    }

    public static int getCurrentBitrateIndex() {
        return currentKey;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter the holder.
     */
    public static List<Integer> getKeys() {
        return keys;
    }

    /**
     * Example: with keys [128, 64], each holding two URLs, successive calls return 128#0, 128#1,
     * 64#0 and 64#1, then null. currentKey is left at 2, so later calls keep returning null until
     * a reset.
     */
    public static Map<String, String> getNextUrl() {

        if (!keys.isEmpty()) {
            while (currentKey < keys.size()) {
                Integer key = keys.get(currentKey);
                List<Map<String, String>> bitrateUrls = urls.get(key);
                currentUrl++;
                if (currentUrl < bitrateUrls.size()) {
                    return bitrateUrls.get(currentUrl);
                } else {
                    currentUrl = -1;
                    currentKey++;
                }
            }
        } else {
            return null;
        }
        return null;
    }
    
    /**
     * Restarts the walk at the key at position index. An index at or past the end returns null.
     */
    public static Map<String, String> getNextUrl(int index) {
        
        if(keys.isEmpty()) {
            return null;
        }
        currentKey = index;
        currentUrl = -1;
        return getNextUrl();
    }
    
    public static boolean isEmpty() {
        return keys.isEmpty();
    }

}
