/*
 * Subtype of Provider that adds no methods of its own.
 */
package inject;

import provider.Provider;

public interface ScopedProvider extends Provider {

}
