/*
 * Builds role strings by joining a module name and a permission name with an underscore, rejecting
 * null inputs with IllegalArgumentException. The IPermission overload reduces to the same name
 * pair.
 */
package com.sysavio.neptune.authorization.ejb;

import com.sysavio.neptune.authorization.entity.IPermission;
import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;

import javax.ejb.Stateless;

/**
 * Default implementation of {@link IEJB3RoleGenerator}.
 */
@Stateless
public class EJBRoleGenerator implements IEJB3RoleGenerator {



    /**
     * {@inheritDoc}.
     */
    @Override
    public String generateRole(final String moduleName, final String permissionName) {
        if (moduleName == null || permissionName == null) {
            final String msg = "The module name or permission name cannot be null.";
            throw new IllegalArgumentException(msg);
        }
        // The names are joined exactly as given, e.g. "Content" and "Edit" become "Content_Edit".
        return moduleName + "_" + permissionName;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public String generateRole(final IPermission permission) {
        if (permission == null) {
            final String msg = "The permission cannot null.";
            throw new IllegalArgumentException(msg);
        }

        // A permission whose module name or name is null is rejected by the two-argument overload.
        return generateRole(permission.getModuleName(), permission.getName());
    }

}
