/*
 * Stand-in for the HR base platform: calls a micro-service of an HR product. The service class
 * comes from the registry file bizservice.properties ("<app>.<service>" = class name); the method
 * with that name and argument count is called on a new instance.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public final class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Properties registry = new Properties();
        try (InputStream in = HRMServiceHelper.class.getResourceAsStream("/bizservice.properties")) {
            registry.load(in);
            String className = registry.getProperty(appId + "." + serviceName);
            if (className == null) {
                throw new IllegalArgumentException("no service " + appId + "." + serviceName);
            }
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " on " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
