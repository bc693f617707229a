/*
 * Runnable with two unrelated uses chosen by kind. Kind 0 animates a fling of a MatrixImageView:
 * the constructor starts an OverScroller from the current translation within bounds that keep the
 * image covering the view. Its run method then applies the scroller's movement to the matrix once
 * per animation frame and reposts itself until the fling ends. Kind 1 reuses the same fields to
 * start a SystemForegroundService in the foreground with the call that suits the API level.
 */
package com.e1c.mobile;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

import androidx.work.impl.foreground.SystemForegroundService;

public final class FlingTask implements Runnable {
    /**
     * Holds the MatrixImageView for kind 0 or the SystemForegroundService for kind 1.
     */
    public final Object owner;
    /**
     * Holds an OverScroller for kind 0, which is set to null once the fling finishes, or the
     * Notification for kind 1.
     */
    public Object scroller;
    /**
     * For kind 0 these are the last applied scroller position; for kind 1, lastX is the
     * notification id and lastY the service type.
     */
    public int lastX, lastY;
    public final int kind;

    public FlingTask(MatrixImageView matrixImageView, Context context, int velocityX, int velocityY) {
        this.kind = 0;
        this.owner = matrixImageView;
        MatrixImageView.setState(matrixImageView, 3);
        this.scroller = new OverScroller(context);
        matrixImageView.matrix.getValues(matrixImageView.values);
        // Indexes 2 and 5 of the matrix values are the X and Y translation.
        int currentX = (int) matrixImageView.values[2];
        int currentY = (int) matrixImageView.values[5];
        int minX;
        int maxX;
        // When the scaled image is wider than the view, translation may range from viewWidth minus
        // the scaled width up to 0, so a 1500-pixel image in a 1000-pixel view gives -500 to 0.
        // Otherwise min and max both equal the current X, so there is no horizontal fling.
        if (MatrixImageView.getScaledWidth(matrixImageView) > matrixImageView.viewWidth) {
            minX = matrixImageView.viewWidth - (int) MatrixImageView.getScaledWidth(matrixImageView);
            maxX = 0;
        } else {
            minX = currentX;
            maxX = currentX;
        }
        int minY;
        int maxY;
        if (MatrixImageView.getScaledHeight(matrixImageView) > matrixImageView.viewHeight) {
            minY = matrixImageView.viewHeight - (int) MatrixImageView.getScaledHeight(matrixImageView);
            maxY = 0;
        } else {
            minY = currentY;
            maxY = currentY;
        }
        ((OverScroller) this.scroller).fling(currentX, currentY, velocityX, velocityY, minX, maxX, minY, maxY);
        this.lastX = currentX;
        this.lastY = currentY;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (((OverScroller) this.scroller).isFinished()) {
                    // Clearing the scroller marks the fling as over for the listeners that check
                    // flingTask.scroller before stopping a fling.
                    this.scroller = null;
                } else if (((OverScroller) this.scroller).computeScrollOffset()) {
                    MatrixImageView matrixImageView = (MatrixImageView) this.owner;
                    // Only the movement since the previous frame is applied, because the matrix
                    // already holds the earlier steps.
                    matrixImageView.matrix.postTranslate(((OverScroller) this.scroller).getCurrX() - this.lastX,
                            ((OverScroller) this.scroller).getCurrY() - this.lastY);
                    this.lastX = ((OverScroller) this.scroller).getCurrX();
                    this.lastY = ((OverScroller) this.scroller).getCurrY();
                    matrixImageView.updateMatrix();
                    matrixImageView.setImageMatrix(matrixImageView.matrix);
                    matrixImageView.postOnAnimation(this);
                }
                return;
            default:
                Service service = (SystemForegroundService) this.owner;
                int serviceType = this.lastY;
                Notification notification = (Notification) this.scroller;
                int notificationId = this.lastX;
                // On API 31 and 29 the service type is passed through helper classes; older
                // releases start the foreground service without it.
                if (Build.VERSION.SDK_INT >= 31) {
                    SystemForegroundService.Api31Impl.startForeground(service, notificationId, notification, serviceType);
                    return;
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    SystemForegroundService.Api29Impl.startForeground(service, notificationId, notification, serviceType);
                    return;
                }
                service.startForeground(notificationId, notification);
        }
    }

    public FlingTask(SystemForegroundService service, int notificationId, Notification notification, int serviceType) {
        this.kind = 1;
        this.owner = service;
        this.lastX = notificationId;
        this.scroller = notification;
        this.lastY = serviceType;
    }
}
