/*
 * Static argument checks that throw on unset or null references.
 */
package inject;

public abstract class Preconditions {
  public static void requireSet(Object obj, Class clazz) {
    if (obj == null) {
      throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
    }
  }

  public static Object requireNonNull(Object object) {
    // getClass on null throws NullPointerException, which serves as the null check.
    object.getClass();
    return object;
  }

  public static Object checkNotNull(Object reference, String errorMessage) {
    // Unlike requireNonNull, this one throws with the caller's message.
    if (reference == null) {
      throw new NullPointerException(errorMessage);
    }
    return reference;
  }
}
