/*
 * Checks two StringUtils helpers. isEmpty treats null and zero-length strings as empty but not a
 * blank, and getStringFromInputStream returns a stream's whole content decoded as UTF-8.
 */
package ru.obnolio.utilcommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void nullAndNoCharactersAreEmptyButBlanksAreNot() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(" "));
    }

    @Test
    public void wholeStreamIsReadAsUtf8() throws Exception {
        // The accented letter takes two bytes in UTF-8, so decoding with any single-byte charset
        // would not give back the same string.
        String json = "{\"url\":\"http://x\",\"image\":\"/\u00e9.png\"}";
        assertEquals(json, StringUtils.getStringFromInputStream(new ByteArrayInputStream(json.getBytes("UTF-8"))));
    }
}
