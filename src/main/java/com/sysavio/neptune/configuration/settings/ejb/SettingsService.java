/*
 * Loads a named setting as Properties from a file in the neptune folder of the configuration
 * directory, which IConfigurationService resolves.
 */
package com.sysavio.neptune.configuration.settings.ejb;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.configuration.settings.service.ISettingsService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

/**
 * Reads a setting's properties from conf/neptune/&lt;name&gt;.properties.
 */
@Stateless
public class SettingsService implements ISettingsService {
    private static final Logger logger = Logger.getLogger(SettingsService.class);
    private static final String NEPTUNE_DIR = "neptune";

    @EJB
    private IConfigurationService configurationService;

    @Override
    public Properties getProperties(String name) {
        Properties properties = new Properties();
        // Try-with-resources closes the stream whether or not loading succeeds.
        try (InputStream in = new FileInputStream(configurationService.getFile(NEPTUNE_DIR, name + ".properties"))) {
            properties.load(in);
        } catch (IOException e) {
            // A missing or unreadable file is logged, not thrown; the caller gets whatever was
            // loaded, which is empty when the file could not be opened.
            logger.warn("Can not read setting " + name + ": " + e.getMessage());
        }
        return properties;
    }
}
