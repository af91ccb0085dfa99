/*
 * JPA entity for a registered component, holding its name, base URL, a status id and the time of
 * its last successful synchronization, with named queries listing all components by name or
 * finding one by name.
 */
package com.sysavio.neptune.realm.persist;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A remote component registered in the realm, with the state of its last synchronization.
 */
@Entity
@NamedQueries({ @NamedQuery(name = "Component.FindAll", query = "SELECT c FROM Component c ORDER BY c.name"),
        @NamedQuery(name = "Component.FindByName", query = "SELECT c FROM Component c WHERE c.name = :name") })
public class Component {

    // The database assigns the id on insert, so it is null until the row exists.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // No unique constraint here, so Component.FindByName can return several rows.
    private String name;

    private String baseURL;

    // A wrapper type, so it can be null when no status has been set.
    private Integer statusId;

    // Stored with both the date and the time of day.
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSuccessfulSynchTimestamp;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    public Date getLastSuccessfulSynchTimestamp() {
        return lastSuccessfulSynchTimestamp;
    }

    public void setLastSuccessfulSynchTimestamp(Date lastSuccessfulSynchTimestamp) {
        this.lastSuccessfulSynchTimestamp = lastSuccessfulSynchTimestamp;
    }
}
