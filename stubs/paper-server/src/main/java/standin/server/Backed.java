// Stand-in for the Paper server: the generic object behind the API's big interface families (entities, block data,
// block states, scoreboards). A java.lang.reflect.Proxy over the API interfaces sends each call to a public method of
// the same name and parameters on the subclass; what is left is a property: setX(v) keeps v, and getX()/isX()/hasX()
// read it back. A getter of a property never written returns the type's zero (a collection getter keeps an empty one).
package standin.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class Backed implements InvocationHandler {
    private static final Map<Class<?>, Map<Method, Optional<Method>>> OWN = new ConcurrentHashMap<>();

    final Map<String, Object> props = new ConcurrentHashMap<>();
    Object self;

    /** Makes the proxy for this object over the given interfaces (their super-interfaces come with them). */
    @SuppressWarnings("unchecked")
    <T> T bind(Collection<Class<?>> interfaces) {
        Class<?>[] types = new LinkedHashSet<>(interfaces).toArray(new Class<?>[0]);
        self = Proxy.newProxyInstance(Backed.class.getClassLoader(), types, this);
        return (T) self;
    }

    static Backed of(Object proxy) {
        return proxy != null && Proxy.isProxyClass(proxy.getClass())
                && Proxy.getInvocationHandler(proxy) instanceof Backed b ? b : null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Method own = OWN.computeIfAbsent(getClass(), c -> new ConcurrentHashMap<>())
                .computeIfAbsent(method, m -> Optional.ofNullable(find(getClass(), m))).orElse(null);
        if (own != null) {
            try {
                return own.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        String name = method.getName();
        int argc = args == null ? 0 : args.length;
        // Identity only: Paper's entities are equal when their entity ids match, but two distinct
        // proxies here never are.
        if (name.equals("equals") && argc == 1) {
            return proxy == args[0];
        }
        if (name.equals("hashCode") && argc == 0) {
            return System.identityHashCode(proxy);
        }
        if (name.equals("toString") && argc == 0) {
            return getClass().getSimpleName() + props;
        }
        Class<?> rt = method.getReturnType();
        // Stores the value unchecked: setHealth(-5) is kept here, where Paper throws for health
        // below zero or above the maximum.
        if (argc == 1 && name.length() > 3 && name.startsWith("set")) {
            if (args[0] == null) {
                props.remove(name.substring(3));
            } else {
                props.put(name.substring(3), args[0]);
            }
            // Every setter returns the return type's zero, so an API setter declared to return its
            // own object yields null here rather than that object.
            return zero(rt);
        }
        String key = argc == 0 ? property(name) : null;
        if (key != null && rt != void.class) {
            Object value = props.get(key);
            if (value == null && (rt == List.class || rt == Collection.class || rt == Set.class || rt == Map.class)) {
                value = rt == Set.class ? ConcurrentHashMap.newKeySet() : rt == Map.class ? new HashMap<>() : new ArrayList<>();
                props.put(key, value);
            }
            return value == null ? zero(rt) : cast(value, rt);
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        // An action whose effect the plug-in never reads back (sounds, particles, AI hints).
        return zero(rt);
    }

    private static Method find(Class<?> type, Method m) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method own = c.getDeclaredMethod(m.getName(), m.getParameterTypes());
                if (java.lang.reflect.Modifier.isPublic(own.getModifiers())) {
                    own.setAccessible(true);
                    return own;
                }
            } catch (NoSuchMethodException ignored) {
                // look further up
            }
        }
        return null;
    }

    private static String property(String name) {
        for (String prefix : List.of("get", "is", "has")) {
            if (name.length() > prefix.length() && name.startsWith(prefix)
                    && Character.isUpperCase(name.charAt(prefix.length()))) {
                return name.substring(prefix.length());
            }
        }
        return null;
    }

    static Object cast(Object value, Class<?> type) {
        if (value instanceof Number n) {
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
        }
        return value;
    }

    static Object zero(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        return cast(0, type);
    }

    /** The API interface named by simple name in a package, or null when the API stand-in lacks it. */
    static Class<?> api(String pkg, String simpleName) {
        try {
            return Class.forName(pkg + "." + simpleName, false, Backed.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** WATER_CAULDRON -> WaterCauldron. */
    static String camel(String constant) {
        StringBuilder out = new StringBuilder();
        for (String part : constant.toLowerCase(java.util.Locale.ROOT).split("_")) {
            if (!part.isEmpty()) {
                out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return out.toString();
    }

    static List<Class<?>> present(String pkg, String... simpleNames) {
        List<Class<?>> out = new ArrayList<>();
        Arrays.stream(simpleNames).map(n -> api(pkg, n)).filter(c -> c != null && c.isInterface()).forEach(out::add);
        return out;
    }
}
