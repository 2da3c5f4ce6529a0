// Stand-in for TapTargetView's TapTarget: the view, title and description of one tutorial step
// (colours and tint are only stored).
package com.getkeepsafe.taptargetview;

import android.view.View;

public class TapTarget {
    final View view;
    final String title;
    final String description;
    boolean cancelable = true;
    /**
     * Colours and tint are only stored; the library draws its highlight circles with them.
     */
    int outerCircleColor;
    int targetCircleColor;
    boolean tintTarget = true;

    private TapTarget(View view, String title, String description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, String title, String description) {
        return new TapTarget(view, title, description);
    }

    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TapTarget outerCircleColor(int color) {
        outerCircleColor = color;
        return this;
    }

    public TapTarget targetCircleColor(int color) {
        targetCircleColor = color;
        return this;
    }

    public TapTarget tintTarget(boolean tint) {
        tintTarget = tint;
        return this;
    }
}
