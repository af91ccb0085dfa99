package com.sysavio.neptune.util;

import java.security.Principal;

import javax.ejb.EJBContext;

/**
 * Security facts of the current EJB call.
 */
public final class SecurityInfo {

    private static final String EJB_CONTEXT = "java:comp/EJBContext";

    private SecurityInfo() {
    }

    /** The caller of the current EJB call. */
    public static Principal getCallerPrincipal() {
        return InjectionUtil.injectInstance(EJB_CONTEXT, EJBContext.class).getCallerPrincipal();
    }
}
