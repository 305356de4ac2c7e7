/*
 * Checks that getDurationHoursAndMinutes formats milliseconds as zero-padded hours and minutes.
 */
package ru.obnolio.utilcommons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void durationIsZeroPaddedHoursAndMinutes() {
        // 5 minutes 59 seconds gives "00:05", so seconds are dropped, not rounded.
        assertEquals("00:05", Utils.getDurationHoursAndMinutes(5 * 60000L + 59000L));
        assertEquals("13:20", Utils.getDurationHoursAndMinutes((13 * 60 + 20) * 60000L));
    }
}
