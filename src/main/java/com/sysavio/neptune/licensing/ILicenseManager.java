package com.sysavio.neptune.licensing;

/**
 * Gives the properties of the product's licence.
 */
public interface ILicenseManager {

    /** The value of the licence property, or null. */
    String getProperty(String key) throws InvalidLicenseException;
}
