/*
 * Compares dotted numeric version strings part by part and builds yes/no checks and an inclusive
 * range test on that comparison, plus padding or trimming a version to three parts.
 */
package com.lanlefen.usbfusion.utils;

public class VersionUtil {
    //1代表前者比较高；-1前者比较低；0代表两者相等
    public static boolean v1HigherV2(String v1, String v2) {
        return compareVersion(v1, v2) > 0;
    }

    public static boolean v1HigherOrEqualV2(String v1, String v2) {
        return compareVersion(v1, v2) >= 0;
    }

    public static boolean v1LowerV2(String v1, String v2) {
        return compareVersion(v1, v2) < 0;
    }

    public static boolean v1LowerOrEqualV2(String v1, String v2) {
        return compareVersion(v1, v2) <= 0;
    }

    public static boolean v1LowerThanV2(String curVersion, String version) {
        return compareVersion(curVersion, version) < 0;
    }

    /**
     * Inclusive on both ends, so v1 equal to vmin or to vmax passes.
     */
    public static boolean v1CompatibleVminVmax(String v1, String vmin, String vmax){
        return v1HigherOrEqualV2(v1, vmin) && v1LowerOrEqualV2(v1, vmax);
    }

    /**
     * Compares numerically, so "1.10" is above "1.9". Missing parts count as 0, making "1.2" equal
     * to "1.2.0". A non-numeric part makes parseInt throw NumberFormatException.
     */
    public static int compareVersion(String v1, String v2) {
        String[] arr1 = v1.split("\\.");
        String[] arr2 = v2.split("\\.");
        int i = 0;
        while (i < arr1.length || i < arr2.length) {
            if (i < arr1.length && i < arr2.length) {
                if (Integer.parseInt(arr1[i]) < Integer.parseInt(arr2[i]))
                    return -1;
                else if (Integer.parseInt(arr1[i]) > Integer.parseInt(arr2[i])) {
                    return 1;
                }
            } else if (i < arr1.length) {
                if (Integer.parseInt(arr1[i]) != 0)
                    return 1;
            } else if (i < arr2.length) {
                if (Integer.parseInt(arr2[i]) != 0)
                    return -1;
            }
            i += 1;
        }
        return 0;
    }

    public static String getMajorMinor(String version) {
        String[] arr1 = version.split("\\.");
        if (arr1.length <= 1){
            return arr1[0] + ".0.0";
        }else if(arr1.length == 2){
            return arr1[0] + "." + arr1[1] + ".0";
        }
        return arr1[0] + "." + arr1[1] + "." + arr1[2];
    }
}
