package com.sysavio.cms.portal.util.locale;

import java.util.Locale;

/**
 * Holds the locale with which the portal's resource bundles are loaded. Callers reach it the way
 * woven code reaches an aspect: through {@link #aspectOf()} and the accessor of its locale field.
 */
public class ResourceBundleLocaleModifier {

    private static final ResourceBundleLocaleModifier instance = new ResourceBundleLocaleModifier();

    private Locale locale = Locale.getDefault();

    public static ResourceBundleLocaleModifier aspectOf() {
        return instance;
    }

    public static Locale ajc$inlineAccessFieldGet$com_sysavio_cms_portal_util_locale_ResourceBundleLocaleModifier$com_sysavio_cms_portal_util_locale_ResourceBundleLocaleModifier$locale(
            ResourceBundleLocaleModifier modifier) {
        return modifier.locale;
    }
}
