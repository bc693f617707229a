/*
 * Plain mutable holder grouping a bitmap, a ChannelBuffer and a renderer view.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

public final class FrameHolder {
    public Bitmap bitmap;
    public ChannelBuffer meta;
    public UIRTCScreenRendererView renderer;
}
