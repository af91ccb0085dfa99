package com.sysavio.neptune.configuration.settings.service;

import java.util.Properties;

import javax.ejb.Local;

/**
 * Reads the properties of named settings.
 */
@Local
public interface ISettingsService {

    /** The properties of the setting; empty if it has none. */
    Properties getProperties(String name);
}
