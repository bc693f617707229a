/*
 * Empty interface with no members; implementing it only tags a type.
 */
package com.e1c.mobile;

public interface MarkerInterface {
}
