/*
 * Assembles the public key from two parts.
 */
package ru.symedor.radiocent.impl.utils;

import android.content.Context;

import ru.symedor.radiocent.R;

public class PublicKeyUtils {

    /**
     * The key is the R.string.pkey resource followed by the fixed literal below; neither part is
     * the key by itself.
     */
    public static String getPublickKey(Context context) {
        String key = context.getString(R.string.pkey);
        return key + 
                "S3iiJ0G4MjUQZoXEYMYbfEYPQ57odM8dDcNUl0g50eStJRDt7eMdSJy82MB9fgOvqNKCV+p1TtWsmlX368WkSvWfVGBfkwW6i1YMOinGJrQMV2b8IVnP4u6" +
                "AM2el2EaGMEeihtWNNuwWYNAdJ8Hmggwv" +
                "NfMNPdQhZj5cWz6qKOkNidOoH0arRu0SYA0ShBly32R9BHItMHcCiRCFff96AykQIDAQAB";
    }
}
