/*
 * Immutable pair of two strings with value equality.
 */
package com.e1c.mobile;

import java.util.Objects;

public final class StringPair2 {
    public final String first;
    public final String second;

    public StringPair2(String s1, String s2) {
        this.first = s1;
        this.second = s2;
    }

    /**
     * Uses Objects.equals, so null members are equal when both are null. Any object that is not a
     * StringPair2, including null, is unequal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof StringPair2)) {
            return false;
        } else {
            StringPair2 sp = (StringPair2) o;
            return Objects.equals(this.first, sp.first) &&
                    Objects.equals(this.second, sp.second);
        }
    }
}
