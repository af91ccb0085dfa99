package com.sysavio.neptune.licensing.elim;

/**
 * A capacity key of the licence: a key with the capacity that it grants.
 */
public class CapacityKey extends FeatureKey {

    private long capacity;

    public long getCapacity() {
        return capacity;
    }
}
