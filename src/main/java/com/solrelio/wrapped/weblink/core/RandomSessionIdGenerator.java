/*
 * Fills the caller's session ID buffer with random bytes from a new SecureRandom and ignores
 * bufferSize.
 */
package com.solrelio.wrapped.weblink.core;

import java.security.SecureRandom;

class RandomSessionIdGenerator implements WLConnectionManager.SessionIdGeneratorDelegate {
    @Override
    public void generate(byte[] buffer, long bufferSize) {
        SecureRandom random = new SecureRandom();
        random.nextBytes(buffer);
    }
}
