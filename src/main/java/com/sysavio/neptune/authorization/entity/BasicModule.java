/*
 * Mutable holder for a module's name, display name and permissions, filled through setters and
 * read through IModule.
 */
package com.sysavio.neptune.authorization.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A plain {@link IModule}.
 */
public class BasicModule implements IModule, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    /**
     * Stored as given, not copied; null until setPermissions is called.
     */
    private List<IPermission> permissions;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<IPermission> getPermissions() {
        return permissions;
    }

    /**
     * ComponentTypeModuleProvider passes a list it built for this module alone.
     */
    public void setPermissions(List<IPermission> permissions) {
        this.permissions = permissions;
    }
}
