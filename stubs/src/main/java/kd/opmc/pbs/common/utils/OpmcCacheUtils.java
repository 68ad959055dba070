/* Stand-in for the performance-base module's cache helper: names of the assessment module's cache regions. */
package kd.opmc.pbs.common.utils;

public final class OpmcCacheUtils {

    private OpmcCacheUtils() {
    }

    /** The key of the assessment (epa) cache region with this name. */
    public static String getEPACacheKey(String region) {
        return "opmc_epa_" + region;
    }
}
