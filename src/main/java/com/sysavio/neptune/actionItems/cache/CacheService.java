package com.sysavio.neptune.actionItems.cache;

import com.sysavio.cms.portal.util.locale.ResourceBundleLocaleModifier;

import java.io.Serializable;
import java.util.Collection;
import java.util.ResourceBundle;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

@SuppressWarnings({"unchecked","rawtypes"})
public class CacheService<T> implements ICacheService<T>
{
    private Cache cache;
    
    private String name;
    
    /**
     * Constructor, reading the max size of the cache from the "cache.size" entry of the package bundle
     * 
     * @param name Name given to the Cache
     */
    public CacheService(String name)
    {
        this.name = name;
        // The bundle is "<this package>.cache". A missing bundle or key throws
        // MissingResourceException and a non-numeric value throws NumberFormatException, so the
        // service is never built without a size.
        final ResourceBundle cacheConfig = getBundleWithLocale(getClass().getPackage().getName() + ".cache", ResourceBundleLocaleModifier.aspectOf());
        final int maxSize = Integer.parseInt(cacheConfig.getString("cache.size"));
        // No disk overflow and not eternal, with time-to-live and time-to-idle of 0, which Ehcache
        // reads as no expiry; only the size bound removes entries.
        cache = new Cache(name, maxSize, false, false, 0, 0);
    }
    
    /**
     * Constructor
     * 
     * @param name Name given to the Cache
     * @param maxSize max size of the cache
     */
    public CacheService(String name, int maxSize)
    {
        this.name = name;
        cache = new Cache(name, maxSize, false, false, 0, 0);
    }
    
    @Override
    public void add(Serializable key, T entity)
    {
        cache.put(new Element(key, entity));
    }

    @Override
    public T get(Serializable key)
    {
        Element e = cache.get(key);
        // A null result means no entry, but a stored null value also comes back as null.
        if (e == null) 
            return null;
        
        return (T) e.getValue();
    }

    @Override
    public void remove(Serializable key)
    {
        cache.remove(key);
    }

    @Override
    public Collection<Serializable> getKeys()
    {
        return cache.getKeys();
    }

    @Override
    public int count()
    {
        return cache.getSize();
    }
    
    @Override
    public void start()
    {
        // The cache is not alive until the CacheManager adds it, so put and get fail before
        // start(). A second cache with the same name makes addCache throw.
        CacheManager.getInstance().addCache(cache);
    }

    @Override
    public void stop()
    {
        CacheManager.getInstance().removeCache(name);
    }

    @Override
    public String getServiceName()
    {
        return name;
    }

    /**
     * Loads the bundle with the locale held by the locale aspect.
     */
    private static ResourceBundle getBundleWithLocale(String baseName, ResourceBundleLocaleModifier localeModifier)
    {
        return ResourceBundle.getBundle(baseName,
                localeModifier.getLocale());
    }
    
}
