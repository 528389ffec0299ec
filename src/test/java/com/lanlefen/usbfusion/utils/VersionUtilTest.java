/*
 * Checks VersionUtil's comparisons of dotted firmware version strings.
 */
package com.lanlefen.usbfusion.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The firmware version rule that decides which features an older device gets. */
public class VersionUtilTest {
    @Test
    public void comparesPartsAsNumbersAndMissingPartsAsZero() {
        assertTrue(VersionUtil.v1LowerV2("2.5.3", "2.5.4"));
        // Parts compare as numbers: 10 is above 9 even though "10" sorts before "9" as text.
        assertTrue(VersionUtil.v1HigherV2("2.10.0", "2.9.9"));
        assertEquals(0, VersionUtil.compareVersion("2.5", "2.5.0"));
        assertFalse(VersionUtil.v1LowerV2("2.5.4", "2.5.4"));
        // The lower bound counts as compatible: 2.5.4 passes with 2.5.4 as the minimum.
        assertTrue(VersionUtil.v1CompatibleVminVmax("2.5.4", "2.5.4", "2.6"));
    }
}
