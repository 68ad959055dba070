/*
 * Constants of the area configurations of an assessment form (epa_normalconf,
 * epa_plusminusconf, epa_attachconf, ...).
 */
package kd.opmc.epa.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AreaConfigConstants {

    /**
     * Numbers of the area fields that a new area configuration shows in the list part of the
     * area (showarea "1"); every other field goes to the detail part (showarea "2").
     */
    public static final List<String> LIST_FIELDS =
        Collections.unmodifiableList(Arrays.asList("indctrname", "indctrnumber", "evalscore"));

    private AreaConfigConstants() {
    }
}
