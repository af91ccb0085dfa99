package com.sysavio.neptune.authorization.entity;

import java.util.List;

/**
 * A module with its permissions.
 */
public interface IModule {

    String getName();

    String getDisplayName();

    List<IPermission> getPermissions();
}
