/*
 * Fixed aliases for the SDK's play, pause and close drawables; not instantiable.
 */
package com.pritanor.android;

public final class DrawableIds {
    public static final int play = R.drawable.smt_play;
    public static final int pause = R.drawable.smt_pause;
    public static final int close = R.drawable.smt_close;

    private DrawableIds() {
    }
}
