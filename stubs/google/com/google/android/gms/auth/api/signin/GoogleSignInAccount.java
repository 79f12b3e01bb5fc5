// Stand-in for a Google sign-in account (play-services-auth, not served).
package com.google.android.gms.auth.api.signin;

import java.util.UUID;

public class GoogleSignInAccount {
    final String name;
    private final String mServerAuthCode = UUID.randomUUID().toString();

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }
}
