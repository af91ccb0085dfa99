/*
 * Calls the JAAS service bean found through JNDI, then reads the Flushes attribute of the
 * JaasSecurityManager MBean, the list of flushes it has received. This checks a single-user flush,
 * a whole-cache flush, and the cluster notification, which arrives later and so is polled for.
 */
package com.ericsson.neptune.jaas.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.neptune.jaas.IJBossJAASService;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.ObjectName;

import standin.JaasSecurityManager;
import standin.TestServer;

import org.junit.Test;

/** Flushing the JAAS authentication cache through the JaasSecurityManager MBean. */
public class JBossJAASServiceTest {

    @SuppressWarnings("unchecked")
    private static List<String> flushes() throws Exception {
        return (List<String>) ManagementFactory.getPlatformMBeanServer()
                .getAttribute(new ObjectName(JaasSecurityManager.OBJECT_NAME), "Flushes");
    }

    @Test
    public void flushesOneUserTheWholeCacheAndEveryMember() throws Throwable {
        IJBossJAASService jaas = TestServer.lookup("cms/JBossJAASService/local", IJBossJAASService.class);
        jaas.flushCache("alice");
        // A single-user flush is recorded as domain:user.
        assertTrue(flushes().contains("cms:alice"));

        jaas.flushCache();
        // A whole-cache flush is recorded as the domain name alone and must be the latest entry.
        assertEquals("cms", flushes().get(flushes().size() - 1));

        int before = flushes().size();
        jaas.notifyFlushCache();
        // The notification reaches the MBean later, so the list size is polled up to 50 times at
        // 100 ms before asserting it grew.
        for (int i = 0; i < 50 && flushes().size() == before; i++) {
            Thread.sleep(100);
        }
        assertTrue(flushes().size() > before);
    }
}
