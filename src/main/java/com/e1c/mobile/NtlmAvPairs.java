/*
 * Holds the challenge's pairs as an Object array indexed by AV id. getString gives null while no
 * array is set or when that slot holds no String.
 */
package com.e1c.mobile;

/**
 * The AV pairs of an NTLM challenge, indexed by AV id.
 */
public final class NtlmAvPairs {
    /** An Object[] once the challenge is read. */
    public Object values;

    /** The text pair with this id, or null. */
    public String getString(int id) {
        Object[] pairs = (Object[]) values;
        return pairs != null && pairs[id] instanceof String ? (String) pairs[id] : null;
    }
}
