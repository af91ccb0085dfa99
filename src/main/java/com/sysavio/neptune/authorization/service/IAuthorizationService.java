package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;

import java.util.Set;

import javax.ejb.Local;

/**
 * Tells what the caller of the current EJB call may do.
 */
@Local
public interface IAuthorizationService {

    /** The name of the caller, or null. */
    String getUserName();

    /** Whether the caller holds the role; false for a null role. */
    boolean isAuthorized(String role);

    /** Whether the caller holds the role of that permission of that module. */
    boolean isAuthorized(String moduleName, String permissionName);

    boolean isAuthorized(IPermission permission);

    /** The roles of all modules' permissions that the caller holds. */
    Set<String> getAuthorizedRoles();

    /** The permissions that the caller holds. */
    Set<IPermission> getAuthorizedPermissions();

    /** The modules in which the caller holds a permission, each with those permissions. */
    Set<IModule> getAuthorizedPermissionsByModule();

    /** The module with the permissions that the caller holds in it, or null if none or no such module. */
    IModule getAuthorizedPermissionsByModule(String moduleName);
}
