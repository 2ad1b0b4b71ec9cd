/*
 * Checks the text formats of Resources. With the US default locale, 1023 is grouped as 1,023;
 * 1536/1024 gives 1.5 KB and 5*512*1024 gives 2.5 MB. 3723999 ms is 3723 s, shown as 1 hr 2 min 3
 * sec, with the 999 ms dropped.
 */
package com.dorviza.mfu.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {

    @BeforeClass
    public static void loadBundle() {
        Locale.setDefault(Locale.US);
        Resources.loadResources("com.dorviza.mfu.util.mfu", Locale.ENGLISH);
    }

    @Test
    public void bytesAreFormattedInBKbAndMb() {
        assertEquals("1,023 B", Resources.formatNumberOfBytes(1023));
        assertEquals("1 KB", Resources.formatNumberOfBytes(1024));
        assertEquals("1.5 KB", Resources.formatNumberOfBytes(1536));
        assertEquals("1 MB", Resources.formatNumberOfBytes(1024 * 1024));
        assertEquals("2.5 MB", Resources.formatNumberOfBytes(5 * 512 * 1024));
    }

    @Test
    public void elapsedTimeShowsHoursMinutesAndSeconds() {
        assertEquals("1 hr 2 min 3 sec", Resources.formatElapsed(3723999));
    }
}
