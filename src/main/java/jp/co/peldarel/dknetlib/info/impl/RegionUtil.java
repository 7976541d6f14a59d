/*
 * Holds one process-wide region in a static field, starting at Unknown, and answers membership
 * checks against it. setRegion affects every later call from anywhere. Until it is called, each
 * switch-based check returns false and getFaqUrl returns "".
 */
package jp.co.peldarel.dknetlib.info.impl;

import jp.co.peldarel.dknetlib.convert.Region;

public final class RegionUtil {
    private static Region region = Region.Unknown;

    /**
     * Passing null makes every later switch-based check throw NullPointerException.
     */
    public static void setRegion(Region regionType) {
        region = regionType;
    }

    public static boolean isJpEuUs() {
        switch (region) {
            case jp:
            case eu:
            case us:
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds th to the regions accepted by isJpEuUs.
     */
    public static boolean isJpEuUsTh() {
        switch (region) {
            case jp:
            case eu:
            case us:
            case th:
                return true;
            default:
                return false;
        }
    }

    public static boolean isEuUs() {
        switch (region) {
            case eu:
            case us:
                return true;
            default:
                return false;
        }
    }

    public static boolean isEuUsTh() {
        switch (region) {
            case eu:
            case us:
            case th:
                return true;
            default:
                return false;
        }
    }

    /**
     * Accepts exactly the same regions as isEuUsTh.
     */
    public static boolean isEuUsThAlt() {
        switch (region) {
            case eu:
            case us:
            case th:
                return true;
            default:
                return false;
        }
    }

    // Matches regions by their ordinal position.
    public static boolean isFlaggedRegion() {
        int ordinal = region.ordinal();
        // The result depends on Region's declaration order, so inserting or reordering constants
        // there changes which regions pass.
        if (ordinal == 1 || ordinal == 4 || ordinal == 5) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the same four regions as isJpEuUsTh and isWideRegionFlag.
     */
    public static boolean isWideRegion() {
        switch (region) {
            case jp:
            case eu:
            case us:
            case th:
                return true;
            default:
                return false;
        }
    }

    public static boolean isEu() {
        switch (region) {
            case eu:
                return true;
            default:
                return false;
        }
    }

    public static boolean isWideRegionFlag() {
        switch (region) {
            case jp:
            case eu:
            case us:
            case th:
                return true;
            default:
                return false;
        }
    }

    public static String getFaqUrl() {
        // Only us and th have a link; jp and eu, like every other region, get an empty string.
        switch (region) {
            case us:
                return "http://us-support.example/faq";
            case th:
                return "http://th-support.example/faq.html";
            default:
                return "";
        }
    }
}
