package com.solrelio.wrapped.weblink.core.authentication;

/**
 * Authentication status of a WebLink client.
 */
public enum EAuthenticationStatus {

    /**
     * basic value - unspecified state
     */
    AS_NONE,

    /**
     * client is not authenticated
     */
    AS_NON_AUTHENTICATED,

    /**
     * client is authenticated with a self-signed certificate
     */
    AS_SELF_SINGED_CERT,

    /**
     * client certificate is signed by a trusted CA
     */
    AS_SIGNED_TRUSTED_CA
}
