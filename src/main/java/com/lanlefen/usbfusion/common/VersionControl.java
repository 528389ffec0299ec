/*
 * Maps a given version to a paired version through an ordered table, built once in a lazily
 * created singleton that also carries a shared already-alerted flag. Lookup walks the table and
 * returns the key of the first entry whose value is at least the given version, using a
 * part-by-part comparison.
 */
package com.lanlefen.usbfusion.common;

import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class VersionControl {
    /**
     * This flag is only stored and read through the accessors here; callers share it through the
     * single instance.
     */
    private boolean mAlreadyAlert = false;

    private List<AbstractMap.SimpleEntry<String, String>> versionList = new ArrayList<>();

    private VersionControl() {
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.433","1.1.298"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.435","1.1.299"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.442","1.1.303"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.457","1.1.308"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.478","1.1.313"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.485","1.1.315"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.488","1.1.316"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.500","1.1.318"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.504","1.1.320"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.508","1.1.323"));
        versionList.add(new AbstractMap.SimpleEntry<>("1.1.510","1.1.324"));
        versionList.add(new AbstractMap.SimpleEntry<>("2.0.2","2.0.326"));
        versionList.add(new AbstractMap.SimpleEntry<>("2.0.3","2.0.329"));
        versionList.add(new AbstractMap.SimpleEntry<>("2.0.5","2.0.335"));
        // The last entry's value is the app's own version name, read once when the singleton is
        // built.
        versionList.add(new AbstractMap.SimpleEntry<>("2.0.8", AppUtils.getAppVersionName()));
    }

    public boolean isAlreadyAlert() {
        return mAlreadyAlert;
    }

    public void setAlreadyAlert(boolean alreadyAlert) {
        mAlreadyAlert = alreadyAlert;
    }

    public static VersionControl getInstance() {
        return Inner.INSTANCE;
    }

    public String getSuitableFirmwareVersion(String version) {
        // Null or empty input returns null, and so does a version above every value in the table.
        if (TextUtils.isEmpty(version))
            return null;

        for (AbstractMap.SimpleEntry<String, String> pair : versionList) {
            // The first match wins, so entries must stay in ascending order. Dot-separated parts
            // are compared numerically, so "1.1.300" first reaches "1.1.303" and yields "1.1.442",
            // and "1.1.99" sorts before "1.1.298".
            if (compareVersion(pair.getValue(), version) >= 0) {
                return pair.getKey();
            }
        }

        return null;
    }

    private static int compareVersion(String a, String b) {
        // split takes a regex, so the dot is escaped. Parts missing from the shorter version count
        // as "0", which makes "2.0" equal "2.0.0".
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            if (sa.matches("\\d+") && sb.matches("\\d+")) {
                // Leading zeros are dropped but a lone zero is kept, so "007" becomes "7" and
                // "000" becomes "0". A longer digit run is then larger, so "10" beats "9", with no
                // integer parsing and no overflow.
                sa = sa.replaceFirst("^0+(?!$)", "");
                sb = sb.replaceFirst("^0+(?!$)", "");
                c = sa.length() != sb.length() ? sa.length() - sb.length() : sa.compareTo(sb);
            } else {
                // Any non-numeric part, such as "8-rc", is compared as text, ignoring case.
                c = sa.compareToIgnoreCase(sb);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }

    private final static class Inner {
        /**
         * The JVM creates this instance on the first call to getInstance, when the holder class
         * loads.
         */
        private final static VersionControl INSTANCE = new VersionControl();
    }
}
