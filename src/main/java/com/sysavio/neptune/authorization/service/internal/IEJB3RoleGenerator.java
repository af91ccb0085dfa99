package com.sysavio.neptune.authorization.service.internal;

import com.sysavio.neptune.authorization.entity.IPermission;

import javax.ejb.Local;

/**
 * Names the EJB role that stands for a permission of a module.
 */
@Local
public interface IEJB3RoleGenerator {

    String generateRole(String moduleName, String permissionName);

    String generateRole(IPermission permission);
}
