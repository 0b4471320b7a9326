/*
 * Dispatches calls by name through reflection. Each class name maps to one lazily made object held
 * in table. The method is found by name and argument count and invoked with the given arguments.
 * Every failure is turned into ProxyException with a text message, and the whole call is
 * synchronized per handler.
 */
package app.server2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Runs a call on the object of the class "com.elviro.server." + className. The object is made on
 * the first call and kept in table under the class name: a StatefulInstance keeps one for its
 * client, the StatelessHandler one for all clients.
 */
public class HandlerBase {

    protected Hashtable table = new Hashtable();

    public synchronized Object invoke(String className, String method, Object[] params, long handle)
            throws ProxyException {
        int count = params == null ? 0 : params.length;
        try {
            Object target = table.get(className);
            if (target == null) {
                // The class needs a public no-argument constructor; the object is created once and
                // reused for later calls with the same name.
                target = Class.forName("com.elviro.server." + className).newInstance();
                table.put(className, target);
            }
            for (Method m : target.getClass().getMethods()) {
                // Only name and argument count are compared, not types, so among same-count
                // overloads the first one getMethods returns is called.
                if (m.getName().equals(method) && m.getParameterTypes().length == count) {
                    return m.invoke(target, params);
                }
            }
        } catch (InvocationTargetException e) {
            // The exception thrown by the invoked method is unwrapped into the message text.
            throw new ProxyException(className + "." + method + ": " + e.getTargetException());
        } catch (Exception e) {
            throw new ProxyException(className + "." + method + ": " + e);
        }
        throw new ProxyException(className + " has no method " + method + " with " + count + " parameters");
    }
}
