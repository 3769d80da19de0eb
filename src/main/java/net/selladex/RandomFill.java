package net.selladex;

import java.security.SecureRandom;

/**
 * Fills bytes from the platform's strong random source.
 */
public final class RandomFill {
    static final SecureRandom random = new SecureRandom();

    /**
     * Writes length random bytes into buffer at offset.
     * @return 0
     */
    public static int fill(byte[] buffer, int offset, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, buffer, offset, length);
        return 0;
    }
}
