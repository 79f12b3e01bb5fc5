/*
 * Command carrying an app catalog, built header-only with id 0 and an empty payload.
 */
package com.solrelio.wrapped.weblink.core.commandhandling;

import com.solrelio.wrapped.weblink.core.AppCatalog;

public class AppCatalogCommand extends Command {

    private AppCatalog catalog;

    @Override
    public boolean isValid() {
	    // A missing catalog also makes the command invalid.
	    return super.isValid() && catalog != null;
    }

	protected AppCatalogCommand() {
		super((short)0, 0);
	}
}
