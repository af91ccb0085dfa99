/*
 * Flushes the JBoss JAAS authentication cache of the "cms" security domain by invoking the
 * flushAuthenticationCache operation on the JaasSecurityManager MBean, either for one user or for
 * the whole domain. start builds the MBean invoker and subscribes a listener, which is handed this
 * service, to a cluster-wide Hazelcast topic. notifyFlushCache publishes to that topic, and stop
 * unsubscribes the same listener. start must run before any flush, since it creates the invoker
 * unless setMbeanInvoker supplied one, and @Depends keeps the cluster configuration service
 * deployed first.
 */
package com.ericsson.neptune.jaas.ejb;

import com.ericsson.neptune.clustermgmt.service.IClusterConfigurationService;
import com.ericsson.neptune.jaas.IJBossJAASService;
import com.ericsson.neptune.jaas.UserPrincipalMessage;
import com.ericsson.neptune.jaas.UserPrincipalMessageListener;
import com.ericsson.neptune.jmx.MBeanInvoker;
import com.hazelcast.core.ITopic;
import com.sun.security.auth.UserPrincipal;

import java.security.Principal;

import javax.ejb.EJB;
import javax.ejb.Local;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Depends;
import org.jboss.ejb3.annotation.Service;

/**
 * The JBossJAASService implements IJBossJAASService and flushes the JBoss JAAS authentication cache, locally and
 * across the cluster.
 * 
 */
@Local(IJBossJAASService.class)
@Service
@Depends("Neptune:service=com.sysavio.neptune.clustermgmt.service.IClusterConfigurationService")
public class JBossJAASService implements IJBossJAASService {
    public static final String SECURITY_DOMAIN_CMS = "cms";
    public static final String OPERATION_FLUSH_AUTHENTICATION_CACHE = "flushAuthenticationCache";
    public static final String OBJECT_NAME_JAAS_SECURITY_MANAGER = "jboss.security:service=JaasSecurityManager";
    /**
     * start, stop and notifyFlushCache all look the topic up by this name, so every node must use
     * the same value to see each other's messages.
     */
    private static final String USER_PRINCIPAL_OPERATION_TOPIC = "user-principal-operation-topic";
    private static Logger logger = Logger.getLogger(JBossJAASService.class);
    private MBeanInvoker mbeanInvoker;
    private UserPrincipalMessageListener messageListener;
    @EJB
    private IClusterConfigurationService clusterConfigurationService;

    @Override
    public void flushCache(String username) {
        // Evicts one user from the "cms" domain cache. Failures are logged and swallowed.
        try {
            // The signature array names the parameter types in order, String then Principal, so
            // that the MBean server picks the two-argument flush operation; the username is
            // wrapped in a UserPrincipal to match that type.
            mbeanInvoker.invokeOperation(OBJECT_NAME_JAAS_SECURITY_MANAGER, OPERATION_FLUSH_AUTHENTICATION_CACHE, new Object[] { SECURITY_DOMAIN_CMS,
                    new UserPrincipal(username) }, new String[] { String.class.getName(), Principal.class.getName() });
        } catch (Exception e) {
            logger.warn("Fail to flush JBoss cache", e);
        }
    }

    @Override
    public void flushCache() {
        try {
            // This is the same operation with only the domain name, which selects the form that
            // empties the whole domain's cache.
            mbeanInvoker.invokeOperation(OBJECT_NAME_JAAS_SECURITY_MANAGER, OPERATION_FLUSH_AUTHENTICATION_CACHE, new Object[] { SECURITY_DOMAIN_CMS },
                    new String[] { String.class.getName() });
        } catch (Exception e) {
            logger.warn("Fail to flush JBoss cache", e);
        }
    }

    @Override
    public void start() throws Exception {
        mbeanInvoker = new MBeanInvoker();
        messageListener = new UserPrincipalMessageListener(this);
        ITopic<UserPrincipalMessage> topic = clusterConfigurationService.getHazelcastInstance().getTopic(USER_PRINCIPAL_OPERATION_TOPIC);
        topic.addMessageListener(messageListener);
    }

    @Override
    public void stop() {
        // The topic is looked up again by name, and the exact listener instance stored by start is
        // removed, so start must have run first.
        ITopic<UserPrincipalMessage> topic = clusterConfigurationService.getHazelcastInstance().getTopic(USER_PRINCIPAL_OPERATION_TOPIC);
        topic.removeMessageListener(messageListener);
    }

    /**
     * Notify the members in the cluster to flush their caches.
     */
    @Override
    public void notifyFlushCache() {
        try {
            // Publishing reaches every member subscribed to the topic. A failure is logged and not
            // rethrown, so callers are not told whether the notification went out.
            clusterConfigurationService.getHazelcastInstance().getTopic(USER_PRINCIPAL_OPERATION_TOPIC).publish(new UserPrincipalMessage());
        } catch (Exception e) {
            logger.warn("Cannot notify to flush cache", e);
        }
    }

    public void setMbeanInvoker(MBeanInvoker mbeanInvoker) {
        this.mbeanInvoker = mbeanInvoker;
    }

    public void setClusterConfigurationService(IClusterConfigurationService clusterConfigurationService) {
        this.clusterConfigurationService = clusterConfigurationService;
    }

}
