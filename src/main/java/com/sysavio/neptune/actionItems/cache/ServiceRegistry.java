/*
 * Maps names to Service instances in a concurrent map, with one shared default registry and any
 * number of separately created ones.
 */
package com.sysavio.neptune.actionItems.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {

    private Map<String, Service> map = new ConcurrentHashMap<String, Service>();
    
    private static final ServiceRegistry registry = new ServiceRegistry();

    private ServiceRegistry() {
    }

    public void register(String name, Service service) {
        // A second registration under the same name replaces the first. ConcurrentHashMap rejects
        // a null name or service with NullPointerException.
        map.put(name, service);
    }

    public void unregister(String name) {
        map.remove(name);
    }

    public void unregister(Service service) {
        // Removes every name bound to this exact instance, compared by identity.
        Iterator<Service> i = map.values().iterator();
        while (i.hasNext()) {
            Service s = i.next();
            if (s == service)
                i.remove();
        }
    }

    public Service lookup(String name) {
        return map.get(name);
    }

    public <T> T lookup(Class<T> clazz) {
        // Returns the first service whose class is the given type or a subtype of it. With several
        // matches, which one is returned depends on the map's iteration order; null means none
        // matched.
        for (Service service : map.values()) {
            if (clazz.isAssignableFrom(service.getClass()))
                return clazz.cast(service);
        }

        return null;
    }
    
    public static ServiceRegistry getDefault() {
        return registry;
    }

    public static ServiceRegistry createRegistry() {
        return new ServiceRegistry();
    }
}
