/*
 * Runs tunnel start, stop, config reads and socket lookups on a backend class found by name at run
 * time, so the class need not exist at compile time. Every public method goes through call, which
 * first has ensureLoaded resolve and cache the class, then finds the named static method by its
 * exact parameter types and invokes it with no receiver. An exception thrown inside the backend
 * comes back unwrapped when it is a RuntimeException and wrapped in IllegalStateException
 * otherwise.
 */
package com.obvoro.client.tunnel.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the AmneziaWG Go backend's static entry points (org.amnezia.awg.GoBackend) by
 * reflection, so a build without the backend fails at ensureLoaded with NoSuchMethodException.
 */
public final class ReflectiveAmneziaGoBackendBridge implements AmneziaGoBackendBridge {
    private static final String BACKEND_CLASS = "org.amnezia.awg.GoBackend";
    /**
     * Stays null until a load succeeds, so a failed load is retried on the next call.
     */
    private Class<?> backend;

    @Override
    public synchronized void ensureLoaded() throws NoSuchMethodException {
        if (backend != null) {
            return;
        }
        try {
            backend = Class.forName(BACKEND_CLASS);
        } catch (ClassNotFoundException error) {
            // initCause keeps the ClassNotFoundException as the cause, and because it returns
            // Throwable the result must be cast back.
            throw (NoSuchMethodException) new NoSuchMethodException(BACKEND_CLASS).initCause(error);
        }
    }

    @Override
    public int turnOn(String interfaceName, int tunFd, String configText) throws NoSuchMethodException {
        // int.class must be given, because getDeclaredMethod matches primitive parameter types
        // exactly.
        return (Integer) call("awgTurnOn", new Class<?>[]{String.class, int.class, String.class}, interfaceName, tunFd, configText);
    }

    @Override
    public void turnOff(int tunnelHandle) throws NoSuchMethodException {
        call("awgTurnOff", new Class<?>[]{int.class}, tunnelHandle);
    }

    @Override
    public String getConfig(int tunnelHandle) throws NoSuchMethodException {
        return (String) call("awgGetConfig", new Class<?>[]{int.class}, tunnelHandle);
    }

    @Override
    public int getSocketV4(int tunnelHandle) throws NoSuchMethodException {
        return (Integer) call("awgGetSocketV4", new Class<?>[]{int.class}, tunnelHandle);
    }

    @Override
    public int getSocketV6(int tunnelHandle) throws NoSuchMethodException {
        return (Integer) call("awgGetSocketV6", new Class<?>[]{int.class}, tunnelHandle);
    }

    private Object call(String name, Class<?>[] parameterTypes, Object... arguments) throws NoSuchMethodException {
        ensureLoaded();
        Method method = backend.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        try {
            return method.invoke(null, arguments);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
