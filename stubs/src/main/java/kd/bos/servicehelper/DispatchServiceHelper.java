/*
 * Stand-in for the platform's dispatcher of calls to services of other apps by name. The services
 * run in-process: each (app, service) name is served by a stand-in class whose public static
 * method of the called name, taking the given arguments, answers the call:
 *
 *   bos / PermissionService  -> kd.bos.servicehelper.permission.PermissionServiceHelper
 *   bos / IBaseDataService   -> kd.bos.servicehelper.basedata.BaseDataServiceHelper
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DispatchServiceHelper {
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("bos/PermissionService", PermissionServiceHelper.class);
        SERVICES.put("bos/IBaseDataService", BaseDataServiceHelper.class);
    }

    private DispatchServiceHelper() {
    }

    /**
     * Calls run in-process through static methods of the mapped classes, and a pair that is not
     * mapped throws KDException, where the platform would send the call to the named app's
     * service.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        Class<?> service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDException("no service " + serviceName + " in app " + appId);
        }
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                    && accepts(method.getParameterTypes(), args)) {
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(String.valueOf(cause));
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage());
                }
            }
        }
        throw new KDException("service " + serviceName + " of app " + appId + " has no method " + methodName
                + " for " + args.length + " arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == long.class) {
            return Long.class;
        }
        if (primitive == int.class) {
            return Integer.class;
        }
        if (primitive == boolean.class) {
            return Boolean.class;
        }
        if (primitive == double.class) {
            return Double.class;
        }
        return primitive;
    }
}
