/*
 * Row click handler that passes its adapter and permission array to
 * PermissionAdapter.handleItemClick with a null action, so a click always takes the request or
 * settings path.
 */
package hr.zalritro.arthur.common.utils;

import android.view.View;

public final class PermissionClickListener implements View.OnClickListener {
	public final NoPermissionsActivity.PermissionAdapter adapter;
	public final String[] permissions;

	public PermissionClickListener(NoPermissionsActivity.PermissionAdapter adapter, NoPermissionsActivity.PermissionAction permissionAction, String[] perms) {
		this.adapter = adapter;
		this.permissions = perms;
	}

	@Override
	public final void onClick(View view) {
		NoPermissionsActivity.PermissionAdapter.handleItemClick(this.adapter, null, this.permissions, view);
	}
}
