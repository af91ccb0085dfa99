package com.sysavio.cms.portal.util.locale;

import java.util.Locale;

/**
 * Holds the locale with which the portal's resource bundles are loaded. Callers reach it the way
 * they reach an aspect, through {@link #aspectOf()}.
 */
public class ResourceBundleLocaleModifier {

    private static final ResourceBundleLocaleModifier instance = new ResourceBundleLocaleModifier();

    private Locale locale = Locale.getDefault();

    public static ResourceBundleLocaleModifier aspectOf() {
        return instance;
    }

    public Locale getLocale() {
        return locale;
    }
}
