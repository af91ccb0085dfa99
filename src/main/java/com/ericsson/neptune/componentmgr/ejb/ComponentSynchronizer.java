/*
 * Pulls registration XML from each remote component over HTTP, keeps a copy per component in a
 * registration directory, and feeds the parsed data into the module synchronizer. synchronize
 * refreshes the HTTP timeout from settings, syncs internal modules and wipes the directory. It
 * then fetches each component's data with getRegistrationData, which also marks the component
 * ACTIVE or INACTIVE and saves the file, passes the result on wrapped in a
 * ComponentTypeModuleProvider, and updates administrator roles once at the end. updateRegistration
 * does the same for one component, getComponentRegistrationData reads the saved files back, and
 * deleteComponentRegistrationData removes them. The registration directory is the state these
 * methods share.
 */
package com.ericsson.neptune.componentmgr.ejb;

import com.ericsson.neptune.componentmgr.service.IComponentManager;
import com.ericsson.neptune.componentmgr.service.IComponentSynchronizer;
import com.ericsson.neptune.distributed.component.jaxb.ComponentType;
import com.ericsson.neptune.distributed.component.jaxb.ObjectFactory;
import com.sysavio.neptune.authorization.service.IInternalModuleSynchronizer;
import com.sysavio.neptune.configuration.service.IConfigurationService;
import com.sysavio.neptune.configuration.settings.service.ISettingsService;
import com.sysavio.neptune.licensing.ILicenseManager;
import com.sysavio.neptune.licensing.InvalidLicenseException;
import com.sysavio.neptune.realm.persist.Component;
import com.sysavio.neptune.validation.ValidationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * This is a helper class for the JBossComponentSynchronizer. It fetches the
 * registration data of the components and synchronizes their modules and the
 * administrator roles.
 * 
 */
@Stateless
public class ComponentSynchronizer implements IComponentSynchronizer {
    private static final Logger logger = Logger.getLogger(ComponentSynchronizer.class);

    @EJB
    private IComponentManager componentManager;
    @EJB
    private IConfigurationService configurationService;
    @EJB
    private IInternalModuleSynchronizer moduleSyncService;

    private static final String NEPTUNE_COMPONENT_REG_DIR = "neptune/componentRegistration";
    private static final String REGISTRATION_SERVICE_LOCATOR = "/component";
    private static final String REMOTE_COMPONENTS_SETTING = "com.ericsson.cms.neptune.remotecomponents";
    /**
     * Static, so a value read from settings by one bean instance stays in effect for every
     * instance. It is in milliseconds (15000 is 15 seconds), and a failed parse keeps whatever
     * value was last set, not necessarily 15000.
     */
    private static int connection_timeout = 15000;

    @EJB
    private ISettingsService settingsService;
    @EJB
    private ILicenseManager licenseManager;

    /**
     * Cached per bean instance: null means the license has not been read yet. After the first
     * synchronize on this instance the value stays fixed, and a license read error fixes it at
     * false.
     */
    Boolean isRCSOnly = null;

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void synchronize() {
        try {
            // Setting values are strings; a missing key yields null, parseInt throws, and the
            // catch below takes over.
            connection_timeout = Integer.parseInt((String) settingsService.getProperties(REMOTE_COMPONENTS_SETTING).get(
                    "connection_timeout"));
        } catch (Exception ex) {
            logger.error("Unable to parse setting " + REMOTE_COMPONENTS_SETTING + ". Using default value "
                    + connection_timeout, ex);
        }
        moduleSyncService.synchronize();
        List<Component> components = getComponents();
        File registrationDir = getRegistrationDir();
        if (!registrationDir.exists()) {
            // A failed mkdirs is only logged. The pass continues, and listFiles below then returns
            // null, which is handled as no files.
            if (!registrationDir.mkdirs()) {
                logger.error("Unable to create registration directory [" + registrationDir.getAbsolutePath() + "]");
            }
        }

        // Need to clear the registration dir and start from a clean slate
        File[] filesToDelete = registrationDir.listFiles();
        // Every file is removed before fetching so that, after the loop, the directory holds only
        // the components that answered in this pass.
        for (File regFile : filesToDelete != null ? filesToDelete : new File[0]) {
            if (!regFile.delete()) {
                logger.error("Unable to delete registration file " + regFile.getAbsolutePath());
            }
        }

        if (isRCSOnly == null) {
            isRCSOnly = false;
            try {
                if (Boolean.parseBoolean(licenseManager.getProperty("IsRCSOnly"))) {
                    isRCSOnly = true;
                }
            } catch (InvalidLicenseException e) {
                logger.error("Could not read license...assuming that IsRCSOnly is false", e);
            }
        }

        for (Component component : components) {
            // The fetch runs before the license check, so a component's status is updated even
            // when it is then skipped.
            ComponentType componentType = getRegistrationData(component, registrationDir);
            if (componentType != null) {
                logger.info("Synchronizing component " + component.getName());
                // Under an RCS-only license only the component named EPG (in any case) is synced.
                // Any other component has the file just written deleted again and gets no module
                // sync.
                if (isRCSOnly && !"EPG".equalsIgnoreCase(component.getName())) {
                    logger.warn("This system is licensed for 'RCS Only' deployment, " + component.getName()
                            + " would not be synchronized.");
                    deleteComponentRegistrationData(Arrays.asList(component.getName()));
                    continue;
                }
                moduleSyncService.synchronize(component.getId(), new ComponentTypeModuleProvider(componentType));
            }
        }
        // Called once after all components rather than once per component.
        moduleSyncService.updateAdministratorRoles();
    }

    /**
     * Update a component's registration data
     */
    @Override
    public boolean updateRegistration(String componentName) {
        Component component = componentManager.getComponent(componentName);
        if (null == component) {
            logger.error("Could not update registration for component - No component exists with name "
                    + componentName);
            return false;
        }
        // Unlike synchronize, this path does not clear the directory, refresh the timeout or apply
        // the RCS-only filter. It returns true only when fetching and parsing succeeded.
        ComponentType componentType = getRegistrationData(component, getRegistrationDir());
        if (componentType != null) {
            moduleSyncService.synchronize(component.getId(), new ComponentTypeModuleProvider(componentType));
            moduleSyncService.updateAdministratorRoles();
            return true;
        }
        return false;
    }

    @Override
    public List<ComponentType> getComponentRegistrationData() {
        List<ComponentType> components = new ArrayList<ComponentType>();
        File registrationDir = getRegistrationDir();

        File[] regFiles = registrationDir.listFiles();
        // Each file is parsed on its own. A file that fails is skipped (null result) or logged,
        // and the rest still load, so the list can be shorter than the directory listing.
        for (File regFile : regFiles != null ? regFiles : new File[0]) {
            try {
                ComponentType component = unmarshallComponentType(regFile);
                if (component != null) {
                    components.add(component);
                }
            } catch (Exception e) {
                logger.error("Could not read Registration file " + regFile.getAbsolutePath() + ".  "
                        + e.getLocalizedMessage());
            }
        }

        return components;
    }

    @Override
    public void deleteComponentRegistrationData(List<String> componentNames) {
        File regDir = getRegistrationDir();
        for (String name : componentNames) {
            // Files are named after components, matching what getRegistrationData writes. The
            // result of delete is ignored, so an absent file is not an error.
            File regFile = new File(regDir, name);
            regFile.delete();
        }
    }

    private String getRegistrationUrl(Component component) {
        String baseURL = component.getBaseURL();
        // The slash is added only when missing: a base of app or app/ with name EPG both give
        // app/EPG/component.
        if (!baseURL.endsWith("/")) {
            baseURL += "/";
        }
        return baseURL + component.getName() + REGISTRATION_SERVICE_LOCATOR;
    }

    private List<Component> getComponents() {
        return componentManager.getComponents();
    }

    private File getRegistrationDir() {
        return configurationService.getFile(NEPTUNE_COMPONENT_REG_DIR);
    }

    private Unmarshaller getComponentTypeUnmarshaller() throws JAXBException {
        Class<?> factoryClass = ObjectFactory.class;
        // A new JAXBContext and Unmarshaller are built on every call from ObjectFactory's package
        // and class loader, so each parse gets its own unmarshaller.
        JAXBContext jaxbContext = JAXBContext.newInstance(factoryClass.getPackage().getName(), factoryClass
                .getClassLoader());
        return jaxbContext.createUnmarshaller();

    }

    private ComponentType unmarshallComponentType(File input) {
        ComponentType componentType = null;
        JAXBElement<ComponentType> element = null;
        try {
            // On JAXBException this returns null instead of throwing, so callers must check for
            // null.
            element = (JAXBElement<ComponentType>) getComponentTypeUnmarshaller().unmarshal(input);
            componentType = element.getValue();
        } catch (JAXBException e) {
            logger.error("Could not parse registration data " + e.getLocalizedMessage());
        }
        return componentType;
    }

    private ComponentType getRegistrationData(Component component, File regDir) {
        ComponentType componentType = null;
        BufferedReader reader = null;

        // The component is marked INACTIVE up front, so any failure below leaves it inactive when
        // it is saved at the end.
        component.setStatusId(IComponentManager.ComponentStatusType.INACTIVE.id());

        String url = getRegistrationUrl(component);

        BufferedWriter bw = null;
        try {
            File regFile = new File(regDir, component.getName());
            // The old file is deleted before the request so a failed fetch leaves no stale file
            // from an earlier run.
            regFile.delete(); // remove old one, just in case

            URL reqUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) reqUrl.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/text");
            // Both the connect and each read are bounded by connection_timeout milliseconds.
            conn.setConnectTimeout(connection_timeout);
            conn.setReadTimeout(connection_timeout);
            conn.connect();
            StringBuilder buff = new StringBuilder();
            String xmlResponse = "";
            // Only status 200 counts as success; any other code keeps the component INACTIVE and
            // the method returns null.
            if (conn.getResponseCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line = null;
                // readLine strips line terminators, so the lines are joined with no breaks between
                // them.
                while ((line = reader.readLine()) != null) {
                    buff.append(line);
                }
                xmlResponse = buff.toString();

                // The response is parsed before anything is written, so a file is created only for
                // responses that parse. A malformed body ends in the JAXBException catch with no
                // file and status INACTIVE.
                JAXBElement<ComponentType> element = (JAXBElement<ComponentType>) getComponentTypeUnmarshaller()
                        .unmarshal(new StreamSource(new StringReader(xmlResponse)));
                componentType = element.getValue();

                bw = new BufferedWriter(new FileWriter(regFile));
                bw.write(xmlResponse);

                // ACTIVE and the success timestamp are set only after parsing and the write call
                // have succeeded.
                component.setStatusId(IComponentManager.ComponentStatusType.ACTIVE.id());
                component.setLastSuccessfulSynchTimestamp(new Date());
                logger.info("ComponentSynchronizer : Component Started...");

            } else {
                // An error has occurred
                logger.error("Component registration response Error: " + xmlResponse);
            }
        } catch (JAXBException e) {
            logger.error("Could not parse registration data " + e.getLocalizedMessage());
        } catch (Exception e) {
            logger.error("Component registration failed for " + component.getName() + " at " + url + ".  "
                    + e.getLocalizedMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error("Error closing registration response for " + component.getName() + ".  "
                            + e.getLocalizedMessage());
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    logger.error("Error closing registration file for " + component.getName() + ".  "
                            + e.getLocalizedMessage());
                }
            }
        }

        try {
            // This runs on both success and failure, so the status set above is always persisted.
            // A ValidationException is only logged, and the parsed data is still returned.
            componentManager.update(component);
        } catch (ValidationException e) {
            logger.error("Failed to set status for Component " + component.getName() + ".  " + e.getLocalizedMessage());
        }

        return componentType;
    }

}
