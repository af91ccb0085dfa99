package com.sysavio.neptune.configuration.ejb;

import com.sysavio.neptune.configuration.service.IConfigurationService;

import java.io.File;

import org.jboss.ejb3.annotation.Service;

/**
 * Locates the configuration files under the conf directory of the product folder, which the system property
 * com.sysavio.cms.product.dir names.
 */
@Service(objectName = "Neptune:service=com.sysavio.neptune.configuration.service.IConfigurationService")
public class ConfigurationService implements IConfigurationService {
    private static final String INSTALL_FOLDER_PROPERTY = "com.sysavio.cms.product.dir";
    private static final String CONF_DIR = "conf";

    @Override
    public File getFile(String path) {
        return new File(new File(System.getProperty(INSTALL_FOLDER_PROPERTY), CONF_DIR), path);
    }

    @Override
    public File getFile(String folder, String name) {
        return new File(getFile(folder), name);
    }
}
