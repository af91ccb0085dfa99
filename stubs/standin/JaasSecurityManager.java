// STAND-IN for JBoss's JaasSecurityManager MBean, which can't be had here (see README, "Stand-ins").
package standin;

import java.security.Principal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The MBean jboss.security:service=JaasSecurityManager: it holds no
 * authentication cache, it logs and records each flush.
 */
public class JaasSecurityManager implements JaasSecurityManagerMBean {
    public static final String OBJECT_NAME = "jboss.security:service=JaasSecurityManager";
    private static final Logger logger = Logger.getLogger(JaasSecurityManager.class);

    private final List<String> flushes = new CopyOnWriteArrayList<String>();

    @Override
    public void flushAuthenticationCache(String securityDomain) {
        logger.info("Flushed the authentication cache of " + securityDomain);
        flushes.add(securityDomain);
    }

    @Override
    public void flushAuthenticationCache(String securityDomain, Principal user) {
        logger.info("Flushed " + user.getName() + " from the authentication cache of " + securityDomain);
        flushes.add(securityDomain + ":" + user.getName());
    }

    @Override
    public List<String> getFlushes() {
        return flushes;
    }
}
