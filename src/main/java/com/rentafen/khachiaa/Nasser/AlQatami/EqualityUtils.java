/*
 * Compares two references for equality, treating two nulls as equal and null as unequal to
 * anything else.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

/**
 * Null-safe equality.
 */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
