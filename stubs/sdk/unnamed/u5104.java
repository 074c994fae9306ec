/*
 * Stand-in for unnamed.u5104, the hook that the medialets adaptor invokes the Medialets service's
 * methods through (not to be had here): it invokes the method on the target.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class u5104 {
  private u5104() {
  }

  public static Object invokeHook(Method method, Object target, Object... args)
      throws IllegalAccessException, InvocationTargetException {
    return method.invoke(target, args);
  }
}
