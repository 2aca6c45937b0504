/*
 * Mutable holder for two values of possibly different types; both fields start null.
 */
package com.rendavik.newmultplugin.pair;

public class Pair<T1, T2> {
    public T1 first;
    public T2 second;
}
