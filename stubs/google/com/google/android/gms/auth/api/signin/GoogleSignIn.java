// Stand-in for Google sign-in (play-services-auth, not served). The sign-in screen is the
// platform's account chooser; its result names the chosen account (AccountManager's
// KEY_ACCOUNT_NAME), which becomes the signed-in account with a new server auth code. Google's
// servers are not asked.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    static GoogleSignInAccount sAccount;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null)
            return Tasks.forException(new ApiException(new Status(12501))); // sign-in cancelled
        sAccount = new GoogleSignInAccount(name);
        return Tasks.forResult(sAccount);
    }
}
