/*
 * The area configurations of an assessment form, loaded by area type: normal indicator
 * (epa_normalconf), attached indicator (epa_attachconf), plus/minus (epa_plusminusconf) and custom
 * (epa_customareaconf) configurations.
 */
package kd.opmc.epa.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds the four area-configuration arrays, one per area type, fixed at construction. Nothing here
 * checks them for null or fills them in, so each getter returns exactly what the loader passed to
 * the constructor.
 */
public class AreaCollBO {
    private final DynamicObject[] normalCollection;
    private final DynamicObject[] attachCollection;
    private final DynamicObject[] plusCollection;
    private final DynamicObject[] customCollection;

    /**
     * The arrays are stored as given, not copied. Each getter therefore returns the same array
     * object, and a change made through one holder's array is seen by every other user of that
     * array.
     */
    public AreaCollBO(DynamicObject[] normalCollection, DynamicObject[] attachCollection,
        DynamicObject[] plusCollection, DynamicObject[] customCollection) {
        this.normalCollection = normalCollection;
        this.attachCollection = attachCollection;
        this.plusCollection = plusCollection;
        this.customCollection = customCollection;
    }

    public DynamicObject[] getNormalCollection() {
        return normalCollection;
    }

    public DynamicObject[] getAttachCollection() {
        return attachCollection;
    }

    public DynamicObject[] getPlusCollection() {
        return plusCollection;
    }

    public DynamicObject[] getCustomCollection() {
        return customCollection;
    }
}
