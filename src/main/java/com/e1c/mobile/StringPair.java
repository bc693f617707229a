/*
 * A mutable pair of strings, both null until assigned.
 */
package com.e1c.mobile;

public final class StringPair {
	public String first;
	public String second;
	
	public StringPair() {
	}
}
