/*
 * Runnable that clears one flag of the host's WindowLayoutHelper and then calls refreshLayout:
 * kind 0 marks the menu closed, and any other kind marks the keyboard hidden.
 */
package com.e1c.mobile;

public final class ResetTask implements Runnable {
    public final int kind;

    public final FloatingActionMode host;

    public ResetTask(FloatingActionMode host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WindowLayoutHelper layout = host.state;
                layout.menuOpen = false;
                layout.refreshLayout();
                break;
            default:
                WindowLayoutHelper layout2 = host.state;
                layout2.keyboardShown = false;
                layout2.refreshLayout();
                break;
        }
    }
}
