package com.sysavio.neptune.configuration.service;

import java.io.File;

import javax.ejb.Local;

/**
 * Locates the configuration files under the product folder's conf directory.
 */
@Local
public interface IConfigurationService {

    /** The file at that path under the conf directory. */
    File getFile(String path);

    /** The file of that name in that folder of the conf directory. */
    File getFile(String folder, String name);
}
