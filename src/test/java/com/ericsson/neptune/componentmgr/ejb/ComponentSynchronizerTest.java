/*
 * Drives the component synchronizer of the deployed module against the HTTP component server that
 * serves TestServer.components. It reaches the beans through TestServer JNDI lookups and the
 * JBossComponentSynchronizer MBean. It then checks the EPG status, the registration file written
 * under the product folder, and the modules, permissions and role grants stored in the H2 realm.
 * Several tests change EPG.xml or the component, so restore runs after each test to put the sample
 * file back and synchronize again. Each test therefore starts from the synchronized sample.
 */
package com.ericsson.neptune.componentmgr.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ericsson.neptune.componentmgr.service.IComponentManager;
import com.ericsson.neptune.componentmgr.service.IComponentManager.ComponentStatusType;
import com.ericsson.neptune.componentmgr.service.IComponentSynchronizer;
import com.ericsson.neptune.distributed.component.jaxb.ComponentType;
import com.sysavio.neptune.authorization.service.IModuleManager;
import com.sysavio.neptune.configuration.settings.service.ISettingsService;
import com.sysavio.neptune.realm.persist.Component;
import com.sysavio.neptune.realm.persist.Permission;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TestServer;

/** Synchronizing the remote components and managing their registrations. */
public class ComponentSynchronizerTest {
    /**
     * The signature MBeanServer.invoke needs for an operation that takes one String; it must match
     * the declared parameter types.
     */
    private static final String[] NAME = { String.class.getName() };

    private IComponentSynchronizer synchronizer;
    private IComponentManager components;
    private IModuleManager modules;

    @Before
    public void lookUp() throws Throwable {
        synchronizer = TestServer.lookup("cms/ComponentSynchronizer/local", IComponentSynchronizer.class);
        components = TestServer.lookup("cms/ComponentManager/local", IComponentManager.class);
        modules = TestServer.lookup("cms/ModuleManager/local", IModuleManager.class);
    }

    /**
     * Restoring EPG.xml alone is not enough. The synchronize call after it brings the status, the
     * registration file and the realm rows back in line before the next test.
     */
    @After
    public void restore() throws Exception {
        TestServer.restoreComponent();
        synchronizer.synchronize();
    }

    /**
     * The file written for a successfully synchronized EPG; whether it exists is how the tests
     * tell that a registration was stored.
     */
    private static File registration() {
        return new File(TestServer.product, "conf/neptune/componentRegistration/EPG");
    }

    private Integer status() {
        return components.getComponent("EPG").getStatusId();
    }

    /**
     * Counts every Role_Permission row straight from the realm over JDBC, bypassing the beans. The
     * sample gives 3, one for each of View, Edit and Publish.
     */
    private static int administratorPermissions() throws Exception {
        try (Connection realm = DriverManager.getConnection(TestServer.REALM_URL);
                ResultSet count = realm.createStatement().executeQuery("SELECT COUNT(*) FROM Role_Permission")) {
            count.next();
            return count.getInt(1);
        }
    }

    /**
     * Collects the permission names of a module. For an unknown module, getModule gives null (as
     * the last test asserts), so this would throw NullPointerException.
     */
    private Set<String> permissions(String module) {
        Set<String> names = new HashSet<String>();
        for (Permission permission : modules.getModule(module).getPermissions()) {
            names.add(permission.getName());
        }
        return names;
    }

    @Test
    public void theScheduledRunSynchronizesTheSampleComponent() throws Exception {
        // Deleting the registration first means that the file's later appearance proves this run
        // wrote it.
        synchronizer.deleteComponentRegistrationData(Arrays.asList("EPG"));
        // The MBean operation is invoked here rather than the local view. The loop then polls up
        // to 100 times at 100 ms, about ten seconds, for the file before asserting.
        ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("jboss.j2ee:service=EJB3,name=JBossComponentSynchronizer"), "synchronize", null, null);
        for (int i = 0; i < 100 && !registration().isFile(); i++) {
            Thread.sleep(100);
        }
        assertTrue(registration().isFile());
        Component epg = components.getComponent("EPG");
        assertEquals(Integer.valueOf(ComponentStatusType.ACTIVE.id()), epg.getStatusId());
        assertNotNull(epg.getLastSuccessfulSynchTimestamp());
        assertEquals(new HashSet<String>(Arrays.asList("View", "Edit")), permissions("EPG"));
        assertEquals(new HashSet<String>(Arrays.asList("Publish")), permissions("EPGSchedule"));
        assertEquals(3, administratorPermissions());
    }

    @Test
    public void managesRegistrationsThroughTheManagementView() throws Exception {
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("jboss.j2ee:service=EJB3,name=JBossComponentSynchronizer");
        // updateRegistration answers true for a known component and false for an unknown name
        // instead of throwing.
        assertEquals(true, mbeans.invoke(name, "updateRegistration", new Object[] { "EPG" }, NAME));
        assertEquals(false, mbeans.invoke(name, "updateRegistration", new Object[] { "unknown" }, NAME));
        List<?> data = (List<?>) mbeans.getAttribute(name, "ComponentRegistrationData");
        assertEquals("EPG", ((ComponentType) data.get(0)).getName());
        // The operation is declared with a List parameter, so the signature names List, not the
        // class of the list that Arrays.asList returns.
        mbeans.invoke(name, "deleteComponentRegistrationData", new Object[] { Arrays.asList("EPG") },
                new String[] { List.class.getName() });
        assertFalse(registration().exists());
    }

    @Test
    public void anUnreachableComponentIsInactiveAndNothingIsStoredAndTlsChecksStay() throws Exception {
        // The default TLS verifier and socket factory are captured so the test can show that a
        // failed synchronization leaves both as they were.
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        Component epg = components.getComponent("EPG");
        String baseURL = epg.getBaseURL();
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port that was just free and most
        // likely has no listener, so the HTTPS connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        epg.setBaseURL("https://localhost:" + closedPort);
        // The changed URL is stored through the manager so the synchronizer reads it. The finally
        // block stores the old URL again even when an assertion fails.
        components.update(epg);
        try {
            synchronizer.synchronize();
            assertEquals(Integer.valueOf(ComponentStatusType.INACTIVE.id()), status());
            assertFalse(registration().exists());
            assertSame(hostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
            assertSame(socketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
        } finally {
            epg.setBaseURL(baseURL);
            components.update(epg);
        }
    }

    @Test
    public void theScheduledRunGoesOnAfterASynchronizationFails() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Properties settings = new Properties();
        settings.setProperty("retry_frequency", "1");
        // This scheduler is created directly rather than deployed, so its two fields are filled by
        // reflection with proxies. The settings proxy answers every call with retry_frequency 1.
        // The synchronizer proxy throws on its first call and returns null on every later one.
        JBossComponentSynchronizer scheduler = new JBossComponentSynchronizer();
        inject(scheduler, "settingsService", ISettingsService.class, (proxy, method, args) -> settings);
        inject(scheduler, "componentSynchronizer", IComponentSynchronizer.class, (proxy, method, args) -> {
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("component down");
            }
            return null;
        });
        // The first run throws. The loop then waits up to five seconds (50 times 100 ms) for a
        // second run, which only comes if the schedule survives the exception. stop comes before
        // the assertion, so the schedule ends whether or not the test passes.
        scheduler.synchronize();
        for (int i = 0; i < 50 && runs.get() < 2; i++) {
            Thread.sleep(100);
        }
        scheduler.stop();
        assertTrue(runs.get() >= 2);
    }

    /**
     * Looks the field up only in the exact class of bean, not its superclasses;
     * NoSuchFieldException is thrown if that class does not declare it. The value set is a JDK
     * proxy of type that sends every call to handler.
     */
    private static void inject(Object bean, String name, Class<?> type, InvocationHandler handler) throws Exception {
        Field field = bean.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(bean, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    @Test
    public void aComponentThatAnswersNoXmlIsInactiveAndNothingIsStored() throws Exception {
        // The component now answers 200 with a body that is not XML. That must leave EPG inactive
        // and write no registration file, and restore serves the sample again afterwards.
        Files.writeString(new File(TestServer.components, "EPG.xml").toPath(), "not XML");
        synchronizer.synchronize();
        assertEquals(Integer.valueOf(ComponentStatusType.INACTIVE.id()), status());
        assertFalse(registration().exists());
    }

    @Test
    public void changedModulesAndPermissionsAreAddedAndRemoved() throws Exception {
        // The first run stores the sample: EPG with View and Edit, and EPGSchedule with Publish.
        // The new file keeps View, adds Delete, drops Edit and EPGSchedule, and changes the
        // display name, so the second run has to add, remove and update.
        synchronizer.synchronize();
        Files.writeString(new File(TestServer.components, "EPG.xml").toPath(), "<component><name>EPG</name>"
                + "<module><name>EPG</name><displayName>Guide</displayName>"
                + "<permission><name>View</name><displayName>View</displayName></permission>"
                + "<permission><name>Delete</name><displayName>Delete</displayName></permission>"
                + "</module></component>");
        synchronizer.synchronize();
        assertEquals(new HashSet<String>(Arrays.asList("View", "Delete")), permissions("EPG"));
        assertEquals("Guide", modules.getModule("EPG").getDisplayName());
        assertNull(modules.getModule("EPGSchedule"));
        // Two grants remain, View and Delete, because Edit and Publish went away with their
        // permission and module.
        assertEquals(2, administratorPermissions());
    }
}
