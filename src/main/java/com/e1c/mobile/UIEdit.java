package com.e1c.mobile;

/**
 * The engine's text field.
 */
public class UIEdit extends UIView {

    /** The field being edited, if any. */
    public static UIEdit activeEdit;
}
