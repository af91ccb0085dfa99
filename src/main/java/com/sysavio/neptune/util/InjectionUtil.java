/*
 * Resolves a JNDI name to an object of the given type in one static call.
 */
package com.sysavio.neptune.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up beans in JNDI where no injection reaches.
 */
public final class InjectionUtil {

    private InjectionUtil() {
    }

    public static <T> T injectInstance(String jndiName, Class<T> type) {
        try {
            // Makes a new InitialContext per call; a failed lookup is rethrown unchecked, and an
            // object of another type throws ClassCastException.
            return type.cast(new InitialContext().lookup(jndiName));
        } catch (NamingException e) {
            throw new IllegalStateException("Can not look up " + jndiName, e);
        }
    }
}
