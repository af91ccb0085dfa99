/*
 * Calls a named operation on a bean of the platform MBean server.
 */
package com.ericsson.neptune.jmx;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * Invokes operations of MBeans on the platform MBean server.
 */
public class MBeanInvoker {

    public Object invokeOperation(String objectName, String operation, Object[] params, String[] signature)
            throws Exception {
        // A malformed object name or a failing operation surfaces as the thrown exception;
        // signature holds the parameter class names.
        return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(objectName), operation, params,
                signature);
    }
}
