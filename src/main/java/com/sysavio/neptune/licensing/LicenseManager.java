package com.sysavio.neptune.licensing;

import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.licensing.elim.CapacityKey;
import com.sysavio.neptune.licensing.elim.FeatureKey;
import com.sysavio.neptune.util.InjectionUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.Local;
import javax.ejb.Stateless;

import org.apache.log4j.Logger;

/**
 * ELIM License Manager Service class.
 *
 * Provides an EJB interface to retrieve Neptune's licensing information.
 */
@Local(value = ILicenseManager.class)
@Stateless()
@SuppressWarnings("rawtypes")
public class LicenseManager implements ILicenseManager {


    /** Neptune Configuration directory. */
    private static final String NEPTUNE_DIR = "neptune";

    /** Log4j instance. */
    private static final Logger logger = Logger.getLogger(LicenseManager.class);

    /** ELIM License XML file name. */
    private static final String ELIM_LICENSE_FILE_NAME = "license.xml";



    /** Empty String constant. */
    private static final String EMPTY_STRING = "";



    // ELIM License keys
    private static final String KEY_CMS_BASE = "FAT1022759";
    private static final String KEY_INGEST_THRUPUT = "FAT1021117";
    private static final String KEY_DIST_THRUPUT = "FAT1021118";
    private static final String KEY_MASTER_TITLES = "FAT1021119";
    private static final String KEY_SITE_TITLES = "FAT1021120";
    private static final String KEY_TENANTS = "FAT1021121";
    private static final String KEY_PREPACK = "FAT1021122";
    //Base CMSR and Channels
    private static final String KEY_CMSR_ONLY = "FAT1023107";
    private static final String KEY_CMSR_CHANNELS = "FAT1023149";

    /** Default license properties. */
    private static final Properties defaults = defaults();


    /** ELIM License Properties. */
    private static Properties licProps = defaults;

    /** Holds the last modification timestamp for the license file. */
    private static long lastModTime = 0L;

    /** Last Checked Timestamp. */
    private static long lastCheck = 0L;



    /** Returns the License properties. */
    public Properties getProperties() throws InvalidLicenseException {

        IConfigurationService configReaderService = (IConfigurationService) InjectionUtil.injectInstance(
                "cms/ConfigurationService/local", IConfigurationService.class);
        File file = configReaderService.getFile(LicenseManager.NEPTUNE_DIR, LicenseManager.ELIM_LICENSE_FILE_NAME);

        if (file.exists()) {
            logger.debug("ELIM license file present: " + file.getPath());
            return getElimLicProperties(file);
        } else {
            throw new InvalidLicenseException("ELIM license file does not exist");
        }
    }

    private Properties getElimLicProperties(File file) throws InvalidLicenseException {
        if (!file.exists()) {
            logger.error("[Configuration Error] " + ELIM_LICENSE_FILE_NAME + " " + file.getAbsolutePath()
                    + " license file not found");
            throw new InvalidLicenseException("License file not found");
        }

        // Check if the license file has changed every 60 seconds
        if (System.currentTimeMillis() - lastCheck > 60 * 1000) {
            // The manager will only do an update if the current file is newer than the previous one
            if (file.lastModified() > lastModTime) {
                updateProperties(file);
            } else {
                // Set the lastCheck time to the current time to prevent the if above from
                // evaluating to true on each subsequent method call
                lastCheck = System.currentTimeMillis();
            }
        }

        Properties properties;
        // Synchronizing on licProps as it is updated this way in updateProperties
        synchronized (licProps) {
            properties = (Properties) licProps.clone();
        }
        return properties;
    }

    /**
     *
     * Fetches the properties from the license file located in the neptune directory under the specified folder.
     *
     * @param parentFolder
     *         The folder containing the neptune configuration directory.
     *
     * @return Properties if successful
     *
     * @throws InvalidLicenseException
     *         if the ELIM license cannot be found or is not valid.
     */
    public Properties getProperties(File parentFolder) throws InvalidLicenseException {

        File neptuneDir = new File(parentFolder, NEPTUNE_DIR);
        File licenseFile = new File(neptuneDir, ELIM_LICENSE_FILE_NAME);

        return getElimLicProperties(licenseFile);
    }

    /**
     * Returns the value corresponding to the given key.
     *
     * @param key
     *         The given key.
     *
     * @return Value corresponding to the given key.
     *
     * @throws InvalidLicenseException
     *         if we unable to read the value.
     */
    @Override
    public String getProperty(final String key) throws InvalidLicenseException {
        return getProperties().getProperty(key);
    }

    /**
     * Updates the license properties.
     *
     * @param file
     *         The license file being used
     * @throws InvalidLicenseException
     *         if the license file is not valid.
     */
    @SuppressWarnings("unchecked")
    private static synchronized void updateProperties(final File file) throws InvalidLicenseException {
        // Only do the update if we haven't checked in the last minute and
        // if the current file has been modified since the last time we have checked it
        if (System.currentTimeMillis() - lastCheck > 60 * 1000 && file.lastModified() > lastModTime) {

            logger.debug("Found new ELIM license file " + file.getPath());

            LicenseUtil licenseUtil = null;
            try {
                licenseUtil = new LicenseUtil(file);
            } catch (Exception e) {
                e.printStackTrace();
                throw new InvalidLicenseException("License file not valid: " + e.getMessage(), e);
            }
            if (licenseUtil.validateLicense() == false) {
                throw new InvalidLicenseException("License file not valid");
            }

            // We need a separate Properties instance as we don't want other threads to access this while we are
            // reading the file.
            Properties licPropsUpdate = new Properties();
            licPropsUpdate.putAll(defaults);

            Calendar c = new GregorianCalendar();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);

            List<FeatureKey> featureKeys = licenseUtil.getFeatureKeys();
            for (Iterator<FeatureKey> it = featureKeys.iterator(); it.hasNext();) {
                FeatureKey key = (FeatureKey) it.next();
                if (key.getStartDate().before(c.getTime()) == true
                        && (key.getNoStop() == true || key.getStopDate().after(c.getTime()) == true)) {
                    logValidFeatureKey(key);
                } else {
                    logInvalidFeatureKey(key);
                }
                // Strip out any "/..." characters in the key
                String propKey = propertyDictionary.get(normalizeKey(key.getId()));
                if (propKey == null) {
                    propKey = key.getId();
                }
                licPropsUpdate.setProperty(propKey, "true");
            }

            List<CapacityKey> capacityKeys = licenseUtil.getCapacityKeys();
            for (Iterator<CapacityKey> it = capacityKeys.iterator(); it.hasNext();) {
                CapacityKey key = (CapacityKey) it.next();
                // Strip out any "/..." characters in the key
                String id = normalizeKey(key.getId());

                String propKey = propertyDictionary.get(id);

                if (propKey == null) {
                    propKey = id;
                }
                if (key.getStartDate().before(c.getTime()) == true
                        && (key.getNoStop() == true || key.getStopDate().after(c.getTime()) == true)
                        && propKey.equals("IsRCSOnly") == false) {
                    logValidCapacityKey(key);
                } else if (propKey.equals("IsRCSOnly") == true) {
                    FeatureKey rcsOnlyFeatureKey = new FeatureKey();
                    rcsOnlyFeatureKey.setId(id);
                    rcsOnlyFeatureKey.setDesc(key.getDesc());
                    logValidFeatureKey(rcsOnlyFeatureKey);
                } else {
                    logInvalidCapacityKey(key);
                }
                long capValue = key.getCapacity();
                Long blockSize = propertyBlockSize.get(id);
                if (blockSize != null) {
                    capValue *= blockSize;
                }

                if (propKey.equals("IsRCSOnly") == false) {
                    licPropsUpdate.setProperty(propKey, String.valueOf(capValue));
                } else {
                    licPropsUpdate.setProperty(propKey, "true");
                }
            }

            StringWriter writer = new StringWriter();
            licPropsUpdate.list(new PrintWriter(writer));
            logger.debug("ELIM License " + writer.getBuffer().toString());

            // Synchronizing on the licProps instance as this is the updated instance
            synchronized (licProps) {
                licProps = licPropsUpdate;
            }
            lastModTime = file.lastModified();
            lastCheck = System.currentTimeMillis();

            logger.info("New ELIM license file " + file.getPath() + " ingest completed");
        }
    }

    /**
     * Normalize a given PMS key.
     * <p>
     * The normalized keys are split on the '/' character to handle versions in the license file.
     *
     * @param id
     *         The PMS key.
     *
     * @return If '/' is found, then first portion of PMS key is returned. If the key does not contain '/', then the key
     *         is returned as Is.
     */
    private static String normalizeKey(final String id) {
        if (id == null) {
            return null;
        }
        int idx = id.indexOf('/');
        return idx > -1 ? id.substring(0, idx) : id;
    }

    /**
     * Build the defaults instance.
     *
     * @return Default values for most keys.
     */
    private static Properties defaults() {
        Properties result = new Properties();

        result.put("SiteID", EMPTY_STRING);
        result.put("expirationDate", EMPTY_STRING);
        result.put("templates", EMPTY_STRING);
        result.put("resourceTypes", EMPTY_STRING);
        result.put("systemResources", EMPTY_STRING);
        result.put("humanResources", EMPTY_STRING);
        result.put("seatLicense", EMPTY_STRING);
        result.put("PMMLicense", "true");
        result.put("EditImageLicense", "true");
        result.put("VideoPreviewLicense", "true");
        result.put("Sites.DistributionSite.MaxCount", EMPTY_STRING);
        result.put("Sites.TrackingSite.MaxCount", EMPTY_STRING);
        result.put("ProviderPortalLicense", "true");
        result.put("MetadataFormats.MaxCount", EMPTY_STRING);
        result.put("SchedulerLicense", "true");
        result.put("ContractMgrLicense", "true");
        result.put("CategoryManagerLicense", "true");
        result.put("TSTVLicense", "true");
        result.put("IsRCSOnly", "false");
        result.put("RCS.MaxRms", EMPTY_STRING);
        result.put("cmsr.channels", "0");
        result.put("MetadataEnhancementLicense", "true");
        result.put("EPGManagerLicense", "true");
        result.put("HALicense", "true");
        result.put("DistOnly", "false");
        

        return result;
    }

    /** Dictionary of keys read from the license. */
    private static Map<String, String> propertyDictionary = new HashMap<String, String>();


    /** Block sizes read from the license. */
    private static Map<String, Long> propertyBlockSize;

    static {
        propertyDictionary.put("FAV901339/3A", "CMS");
        propertyDictionary.put(KEY_CMS_BASE, "Content");
        propertyDictionary.put(KEY_INGEST_THRUPUT, "ingest.thruput");
        propertyDictionary.put(KEY_DIST_THRUPUT, "dist.thruput");
        propertyDictionary.put(KEY_MASTER_TITLES, "master.titles");
        propertyDictionary.put(KEY_SITE_TITLES, "sites.titles");
        propertyDictionary.put(KEY_TENANTS, "wholesale");

        propertyDictionary.put(KEY_PREPACK, "prepak");
        propertyDictionary.put(KEY_CMSR_ONLY, "IsRCSOnly");
        propertyDictionary.put(KEY_CMSR_CHANNELS, "cmsr.channels");

        propertyBlockSize = new HashMap<String, Long>();
        propertyBlockSize.put(KEY_MASTER_TITLES, 1000L);
        propertyBlockSize.put(KEY_SITE_TITLES, 2000L);
        propertyBlockSize.put(KEY_INGEST_THRUPUT, 1000L);
        propertyBlockSize.put(KEY_DIST_THRUPUT, 1000L);
    }

    /**
     * Log a valid feature key.
     *
     * @param key
     *         The feature key.
     */
    private static void logValidFeatureKey(final FeatureKey key) {
        logger.info("License Feature key [" + key.getId() + "(" + key.getDesc() + ")] is valid");
        logger.info("Adding " + "Feature" + " key " + key.getId() + ", value = " + "true");
    }

    /**
     * Log a valid capacity key.
     *
     * @param key
     *         The capacity key.
     */
    private static void logValidCapacityKey(final CapacityKey key) {
        logger.info("License Capacity key [" + key.getId() + "(" + key.getDesc() + ")] is valid");
        logger.info("Adding " + "capacity" + " key " + key.getId() + ", value = " + String.valueOf(key.getCapacity()));
    }

    /**
     * Log an invalid feature key.
     *
     * @param key
     *         The feature key.
     */
    private static void logInvalidFeatureKey(final FeatureKey key) {
        logger.warn("License Feature key [" + key.getId() + "(" + key.getDesc() + ")] is NOT valid");
        logger.info("Adding " + "Feature" + " key " + key.getId() + ", value = " + "true");
    }

    /**
     * Log an invalid capacity key.
     *
     * @param key
     *         The capacity key.
     */
    private static void logInvalidCapacityKey(final CapacityKey key) {
        logger.warn("License Capacity key [" + key.getId() + "(" + key.getDesc() + ")] is NOT valid");
        logger.info("Adding " + "capacity" + " key " + key.getId() + ", value = " + String.valueOf(key.getCapacity()));
    }

}
