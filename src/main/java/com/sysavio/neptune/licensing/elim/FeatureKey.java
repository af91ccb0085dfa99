/*
 * Carries one licence feature key: its id, its description, its validity dates and a no-stop flag,
 * with setters only for id and description.
 */
package com.sysavio.neptune.licensing.elim;

import java.util.Date;

/**
 * A feature key of the licence and the days it holds.
 */
public class FeatureKey {

    private String id;
    private String desc;
    private Date startDate;
    private Date stopDate;
    private boolean noStop;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * The Date objects are returned as stored, so changing one changes this key.
     */
    public Date getStartDate() {
        return startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public boolean getNoStop() {
        return noStop;
    }
}
