// Stand-in server for the Paper API (no registry serves Paper): how one plain state object answers an interface.
package org.bukkit.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A proxy handler: a call goes to the state object's public method of the same name and parameter
 * types; else {@code setX(v)} stores a property that {@code getX()/isX()/hasX()} read back; else a
 * default method runs; else the call answers a plain default (null, 0, false, an empty collection).
 */
public final class Stand implements InvocationHandler {

    private static final Map<Class<?>, Map<Method, Optional<Method>>> ROUTES = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    final Object state;
    private final Map<String, Object> props = new ConcurrentHashMap<>();

    private Stand(Object state) {
        this.state = state;
    }

    /** A proxy implementing {@code type} (and {@code more}) over {@code state}. */
    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, Object state, Class<?>... more) {
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        return (T) Proxy.newProxyInstance(Stand.class.getClassLoader(), types, new Stand(state));
    }

    /** A proxy that only answers defaults and stored properties. */
    public static <T> T blank(Class<T> type) {
        return of(type, new Object());
    }

    /** The state object behind a proxy made here, or null. */
    @SuppressWarnings("unchecked")
    public static <S> S state(Object proxy) {
        if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) return null;
        return Proxy.getInvocationHandler(proxy) instanceof Stand stand ? (S) stand.state : null;
    }

    /** A property stored through a {@code setX} call on a proxy made here, or null. */
    @SuppressWarnings("unchecked")
    public static <V> V prop(Object proxy, String name) {
        Object value = ((Stand) Proxy.getInvocationHandler(proxy)).props.get(name);
        return value == NONE ? null : (V) value;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int n = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            return switch (name) {
                case "equals" -> proxy == args[0] || (state(args[0]) != null && state.getClass() != Object.class
                        && state.equals(state(args[0])));
                case "hashCode" -> state.getClass() == Object.class ? System.identityHashCode(proxy) : state.hashCode();
                default -> state.getClass() == Object.class ? method.getDeclaringClass().getSimpleName() : state.toString();
            };
        }
        Optional<Method> route = ROUTES.computeIfAbsent(state.getClass(), c -> new ConcurrentHashMap<>())
                .computeIfAbsent(method, m -> find(state.getClass(), m));
        if (route.isPresent()) {
            try {
                return route.get().invoke(state, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        if (n == 1 && name.startsWith("set") && name.length() > 3) {
            props.put(name.substring(3), args[0] == null ? NONE : args[0]);
            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }
        String prop = n != 0 ? null : name.startsWith("get") ? name.substring(3)
                : name.startsWith("is") ? name.substring(2) : name.startsWith("has") ? name.substring(3) : null;
        Object stored = prop == null ? null : props.get(prop);
        if (stored != null) return stored == NONE ? null : stored;
        if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
        return plain(method.getReturnType());
    }

    private static Optional<Method> find(Class<?> type, Method method) {
        try {
            Method m = type.getMethod(method.getName(), method.getParameterTypes());
            if (m.getDeclaringClass() == Object.class) return Optional.empty();
            m.setAccessible(true);
            return Optional.of(m);
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
    }

    /** The plain default of a return type. */
    static Object plain(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0.0;
        if (type == float.class) return 0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return '\0';
        if (type == Set.class) return new HashSet<>();
        if (type == Map.class) return new HashMap<>();
        if (type == List.class || type == Collection.class) return new ArrayList<>();
        if (type == Optional.class) return Optional.empty();
        if (type.isArray()) return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        return null;
    }
}
