/*
 * Mutable holder for a permission's name, display name and the name of its module, filled through
 * setters.
 */
package com.sysavio.neptune.authorization.entity;

import java.io.Serializable;

/**
 * A plain {@link IPermission}.
 */
public class BasicPermission implements IPermission, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    /**
     * ComponentTypeModuleProvider sets this to the enclosing module's name, tying the permission
     * to its module by name alone.
     */
    private String moduleName;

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
    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
}
