// STAND-IN for JBoss AS 5, the host, which can't be had here (see README, "Stand-ins").
package standin;

import com.ericsson.neptune.clustermgmt.ejb.ClusterConfigurationService;
import com.ericsson.neptune.componentmgr.ejb.ComponentManager;
import com.ericsson.neptune.componentmgr.ejb.ComponentSynchronizer;
import com.ericsson.neptune.componentmgr.ejb.JBossComponentSynchronizer;
import com.ericsson.neptune.jaas.ejb.JBossJAASService;
import com.sun.security.auth.UserPrincipal;
import com.sysavio.neptune.authorization.ejb.AuthorizationService;
import com.sysavio.neptune.authorization.ejb.EJBRoleGenerator;
import com.sysavio.neptune.authorization.ejb.ModuleManager;
import com.sysavio.neptune.authorization.ejb.ModuleSynchronizer;
import com.sysavio.neptune.configuration.ejb.ConfigurationService;
import com.sysavio.neptune.configuration.settings.ejb.SettingsService;
import com.sysavio.neptune.licensing.LicenseManager;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.SessionContext;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Depends;
import org.jboss.ejb3.annotation.Management;
import org.jboss.ejb3.annotation.Service;

/**
 * Deploys this module's beans in one JVM and plays the host's part for them and no more. It injects @EJB,
 * @PersistenceContext (H2, from the module's META-INF/persistence.xml) and @Resource SessionContext, runs each
 * call into a bean in a transaction, one call at a time, binds the beans as cms/&lt;Bean&gt;/local in its JNDI,
 * registers the @Management views and the JaasSecurityManager as MBeans and starts and stops the @Service beans
 * in @Depends order.
 * <p>
 * Settings (system properties): com.sysavio.cms.product.dir (the product folder, stubs by default),
 * realm.url (jdbc:h2:mem:realm), realm.sql (stubs/realm.sql), cms.caller (admin) and cms.roles (none), the
 * caller of every call and its roles in the "cms" security domain.
 */
public class JBossServer {
    /** The realm's service, whose part the persistence unit plays here. */
    static final String REALM_SERVICE = "Neptune:service=com.sysavio.neptune.realm.conf.IRealmConfigurationService";
    static final Class<?>[] BEANS = { ConfigurationService.class, SettingsService.class, LicenseManager.class,
            ClusterConfigurationService.class, JBossJAASService.class, ComponentManager.class,
            ComponentSynchronizer.class, JBossComponentSynchronizer.class, ModuleSynchronizer.class,
            ModuleManager.class, EJBRoleGenerator.class, AuthorizationService.class };
    private static final Logger logger = Logger.getLogger(JBossServer.class);

    /**
     * Shared by all beans and held by call for the whole of each outer call, so no two bean calls
     * run at once. JBoss, unlike this, runs calls into different beans concurrently.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final EntityManagerFactory realm;
    private final Map<Class<?>, Object> views = new HashMap<Class<?>, Object>();
    private final List<Object> started = new ArrayList<Object>();
    private EntityManager current;

    public static void main(String[] args) throws Throwable {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        // The services are stopped in order by the hook below, and the cluster service leaves the cluster last.
        System.setProperty("hazelcast.shutdownhook.enabled", "false");
        JBossServer server = new JBossServer();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        logger.info("Started; stop with Ctrl-C");
    }

    public JBossServer() throws Throwable {
        if (System.getProperty("com.sysavio.cms.product.dir") == null) {
            System.setProperty("com.sysavio.cms.product.dir", "stubs");
        }
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("javax.persistence.jdbc.driver", "org.h2.Driver");
        settings.put("javax.persistence.jdbc.url", System.getProperty("realm.url", "jdbc:h2:mem:realm;DB_CLOSE_DELAY=-1"));
        settings.put("javax.persistence.schema-generation.database.action", "drop-and-create");
        File sql = new File(System.getProperty("realm.sql", "stubs/realm.sql"));
        if (sql.isFile()) {
            settings.put("javax.persistence.sql-load-script-source", sql.getAbsolutePath());
        }
        realm = Persistence.createEntityManagerFactory("NeptuneRealm", settings);

        Map<Object, Class<?>[]> beans = new LinkedHashMap<Object, Class<?>[]>();
        InitialContext jndi = new InitialContext();
        for (Class<?> type : BEANS) {
            Object bean = type.getDeclaredConstructor().newInstance();
            Local local = type.getAnnotation(Local.class);
            Class<?>[] interfaces = local != null ? local.value() : type.getInterfaces();
            Object view = Proxy.newProxyInstance(type.getClassLoader(), interfaces,
                    (proxy, method, args) -> call(bean, method, args));
            for (Class<?> api : interfaces) {
                views.put(api, view);
            }
            beans.put(bean, interfaces);
            jndi.rebind("cms/" + type.getSimpleName() + "/local", view);
        }
        SessionContext sessionContext = (SessionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SessionContext.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getCallerPrincipal")) {
                        return new UserPrincipal(System.getProperty("cms.caller", "admin"));
                    }
                    // Roles come from cms.roles whoever the caller is. Every SessionContext method
                    // other than getCallerPrincipal and isCallerInRole throws
                    // UnsupportedOperationException, whereas JBoss's session context implements
                    // them all.
                    if (method.getName().equals("isCallerInRole") && args[0] instanceof String) {
                        return Arrays.asList(System.getProperty("cms.roles", "").split(",")).contains(args[0]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        jndi.rebind("java:comp/EJBContext", sessionContext);
        EntityManager entityManager = (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { EntityManager.class }, (proxy, method, args) -> invoke(current, method, args));

        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        mbeans.registerMBean(new JaasSecurityManager(), new ObjectName(JaasSecurityManager.OBJECT_NAME));
        for (Map.Entry<Object, Class<?>[]> entry : beans.entrySet()) {
            for (Class<?> type = entry.getKey().getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // Only annotated fields are injected, and @EJB is resolved by field type
                    // alone, with beanName and mappedName ignored. JBoss also injects through
                    // annotated setter methods.
                    Object value = field.isAnnotationPresent(EJB.class) ? views.get(field.getType())
                            : field.isAnnotationPresent(PersistenceContext.class) ? entityManager
                            : field.isAnnotationPresent(Resource.class) ? sessionContext : null;
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(entry.getKey(), value);
                    }
                }
            }
            for (Class<?> api : entry.getValue()) {
                if (api.isAnnotationPresent(Management.class)) {
                    mbeans.registerMBean(new StandardMBean(views.get(api), (Class<Object>) api),
                            new ObjectName(serviceName(entry.getKey().getClass())));
                }
            }
        }
        startServices(beans.keySet());
    }

    /** The object name of a @Service bean: its objectName, or a default one. */
    static String serviceName(Class<?> type) {
        String name = type.getAnnotation(Service.class).objectName();
        return name.isEmpty() ? "jboss.j2ee:service=EJB3,name=" + type.getSimpleName() : name;
    }

    /** Calls create() and start() of each @Service bean once the services it depends on have started. */
    private void startServices(Set<Object> beans) throws Throwable {
        List<Object> waiting = new ArrayList<Object>();
        for (Object bean : beans) {
            if (bean.getClass().isAnnotationPresent(Service.class)) {
                waiting.add(bean);
            }
        }
        Set<String> up = new HashSet<String>(Arrays.asList(REALM_SERVICE));
        while (!waiting.isEmpty()) {
            Object next = null;
            for (Object bean : waiting) {
                Depends depends = bean.getClass().getAnnotation(Depends.class);
                if (depends == null || up.containsAll(Arrays.asList(depends.value()))) {
                    next = bean;
                    break;
                }
            }
            if (next == null) {
                throw new IllegalStateException("Unmet @Depends of " + waiting);
            }
            waiting.remove(next);
            lifecycle(next, "create");
            lifecycle(next, "start");
            started.add(0, next);
            up.add(serviceName(next.getClass()));
            logger.info("Started " + serviceName(next.getClass()));
        }
    }

    /** Calls stop() and destroy() of the started @Service beans, in the reverse order. */
    public void stop() {
        for (Object bean : started) {
            try {
                lifecycle(bean, "stop");
                lifecycle(bean, "destroy");
            } catch (Throwable e) {
                logger.warn("Could not stop " + bean, e);
            }
        }
        started.clear();
        realm.close();
    }

    private void lifecycle(Object bean, String name) throws Throwable {
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) {
                call(bean, method, null);
            }
        }
    }

    /** Runs a call into a bean in a transaction, which the calls it makes join; one call at a time. */
    private Object call(Object bean, Method method, Object[] args) throws Throwable {
        lock.lock();
        // Every call runs in a transaction whatever @TransactionAttribute the bean declares, since
        // nothing here reads that annotation; JBoss honours it.
        boolean outer = current == null;
        try {
            if (outer) {
                current = realm.createEntityManager();
                current.getTransaction().begin();
            }
            Object result = null;
            Throwable failure = null;
            try {
                result = invoke(bean, method, args);
            } catch (Throwable e) {
                failure = e;
            }
            if (outer && (failure instanceof RuntimeException || failure instanceof Error)) {
                current.getTransaction().rollback();
            } else if (outer) {
                current.getTransaction().commit();
            }
            if (failure != null) {
                // A RuntimeException from a bean reaches its local caller unwrapped here, while
                // JBoss wraps such system exceptions in an EJBException.
                throw failure;
            }
            return result;
        } finally {
            if (outer) {
                if (current.getTransaction().isActive()) {
                    current.getTransaction().rollback();
                }
                current.close();
                current = null;
            }
            lock.unlock();
        }
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
