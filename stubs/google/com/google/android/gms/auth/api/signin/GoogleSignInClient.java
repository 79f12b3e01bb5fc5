// Stand-in for the Google sign-in client (play-services-auth, not served).
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }

    /** A known account signs in again with a new server auth code. */
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.sAccount == null)
            return Tasks.forException(new ApiException(new Status(4))); // sign-in required
        GoogleSignIn.sAccount = new GoogleSignInAccount(GoogleSignIn.sAccount.name);
        return Tasks.forResult(GoogleSignIn.sAccount);
    }

    public Task<Void> signOut() {
        GoogleSignIn.sAccount = null;
        return Tasks.forResult(null);
    }
}
