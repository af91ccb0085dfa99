// STAND-IN for JBoss's JaasSecurityManager MBean, which can't be had here (see README, "Stand-ins").
package standin;

import java.security.Principal;
import java.util.List;

/**
 * The management interface of JBoss's JaasSecurityManager, as far as this module calls it.
 */
public interface JaasSecurityManagerMBean {

    void flushAuthenticationCache(String securityDomain);

    void flushAuthenticationCache(String securityDomain, Principal user);

    /** The flushes so far: the domain, or domain:user for one user. */
    List<String> getFlushes();
}
