/*
 * Wraps a Provider so that its value is computed at most once and then cached. of wraps a delegate
 * only once, get uses double-checked locking over a volatile field, and checkRecursive rejects a
 * reentrant call that produced a different value.
 */
package inject;

import provider.Provider;

public final class DoubleCheck implements Provider {
  /**
   * Sentinel that marks "not yet computed", so a provider returning null can still be told apart.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider provider;
  private volatile Object value = UNINITIALIZED;

  private DoubleCheck(Provider delegate) {
    this.provider = delegate;
  }

  public static Provider of(Provider delegate) {
    Preconditions.requireNonNull(delegate);
    // An existing wrapper is returned as is to avoid caching twice.
    if (delegate instanceof DoubleCheck) {
      return delegate;
    }


    return new DoubleCheck(delegate);
  }

  public static Object checkRecursive(Object cache, Object result) {
    boolean alreadyInitialized = cache != UNINITIALIZED;
    // If the cache was already filled, for example by a nested get on the same thread during
    // provider.get, a different result throws. An identical result is accepted.
    if (alreadyInitialized && cache != result) {
      // recursive injection detected
      throw new IllegalStateException(
              "Scoped provider was invoked recursively returning different results: "
                      + cache
                      + " & "
                      + result
                      + ". This is likely due to a circular dependency.");
    }
    return result;
  }

  @Override
  public Object get() {
    // The first read skips the lock once the value is set; the second read inside the lock stops
    // two threads from both calling the delegate.
    Object result = value;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        if (result == UNINITIALIZED) {
          result = provider.get();
          value = checkRecursive(value, result);

          // The delegate is dropped after the single call since it is never needed again.
          provider = null;
        }
      }
    }
    return result;
  }

}
