/*
 * Null-or-empty tests for strings and iterables: isTrue means null or empty, and isFalse is its
 * exact opposite for strings.
 */
package com.pelvanix.common.utils;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

/**
 * Checks for values that are null or hold nothing.
 */
public class NullOrEmpty {
    private NullOrEmpty() {
    }

    public static boolean isTrue(String value) {
        return Strings.isNullOrEmpty(value);
    }

    public static boolean isFalse(String value) {
        return !isTrue(value);
    }

    /**
     * An iterable with no elements counts the same as null.
     */
    public static boolean isTrue(Iterable<?> values) {
        return values == null || Iterables.isEmpty(values);
    }
}
