/*
 * Stand-in for the platform's service factory: the in-process implementation of a platform
 * service interface, one shared instance each (IInteService: kd.bos.inte.service.InteService).
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(IInteService.class, new InteService());
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new KDException("no service implements " + type.getName());
        }
        return type.cast(service);
    }
}
