/*
 * JPA entity for one permission of a module, with a database-assigned id, a name and a display
 * name.
 */
package com.sysavio.neptune.realm.persist;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A permission of a module.
 */
@Entity
public class Permission {

    /**
     * Null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String displayName;

    /**
     * Owning side of Module.permissions; a permission cannot be stored without its module.
     */
    @ManyToOne(optional = false)
    private Module module;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }
}
