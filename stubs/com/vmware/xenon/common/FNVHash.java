/*
 * Replacement for the FNVHash of the Xenon library, which the project may not take from a package
 * registry. It keeps only what AccessKeyProviderService uses: the 64-bit FNV-1a hash of a text.
 */
package com.vmware.xenon.common;

import java.nio.charset.StandardCharsets;

/**
 * The Fowler-Noll-Vo hash, in its 64-bit FNV-1a form.
 */
public final class FNVHash {
    private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    private FNVHash() {
    }

    /**
     * Hashes the UTF-8 bytes of the text: each byte is XORed into the hash, which is then multiplied
     * by the FNV prime, wrapping at 64 bits.
     */
    public static long compute(CharSequence text) {
        long hash = OFFSET_BASIS;
        for (byte b : text.toString().getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= PRIME;
        }
        return hash;
    }
}
