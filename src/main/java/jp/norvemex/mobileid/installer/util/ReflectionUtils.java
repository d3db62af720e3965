/*
 * Invokes public methods by name through reflection, and returns a caller-supplied default or null
 * when the method is absent, inaccessible or throws.
 */
package jp.norvemex.mobileid.installer.util;

import java.lang.reflect.InvocationTargetException;

public class ReflectionUtils {
    public static <E> E callWithDefault(Object obj, String method, E defaultValue) {
        try {
            defaultValue = (E) obj.getClass().getMethod(method).invoke(obj);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }

        return defaultValue;
    }

    public static Object tryInvoke(Object obj, String methodName, Object... args) {
        Class<?>[] types = new Class[args.length];
        // Parameter types come from each argument's runtime class, so a method declared with a
        // primitive parameter such as int is not found for an Integer argument, and null is
        // returned.
        for(int i = 0; i < args.length; i++)
            types[i] = args[i].getClass();

        return tryInvoke(obj, methodName, types, args);
    }

    public static Object tryInvoke(Object obj, String methodName, Class<?>[] types, Object... args) {
        try {
            return obj.getClass().getMethod(methodName, types).invoke(obj, args);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }

        return null;
    }

}
