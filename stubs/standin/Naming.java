// STAND-IN for JBoss AS's JNDI, which can't be had here (see README, "Stand-ins").
package standin;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * One flat in-memory name space, with lookup, bind, rebind and unbind.
 */
public class Naming implements InitialContextFactory {

    private static final Map<String, Object> names = new ConcurrentHashMap<String, Object>();

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "lookup":
                        Object bound = names.get(args[0].toString());
                        if (bound == null) {
                            throw new NameNotFoundException(args[0].toString());
                        }
                        return bound;
                    // Unlike Context.bind in javax.naming, which throws NameAlreadyBoundException
                    // when the name is already bound, bind here falls through and overwrites the
                    // old binding just as rebind does.
                    case "bind":
                    case "rebind":
                        names.put(args[0].toString(), args[1]);
                        return null;
                    case "unbind":
                        names.remove(args[0].toString());
                        return null;
                    case "close":
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
