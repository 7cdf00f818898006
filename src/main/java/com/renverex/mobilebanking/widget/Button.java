/*
 * Subclasses the platform Button with no added behavior; the three constructors pass their
 * arguments straight to the superclass so layouts can inflate it with or without attributes and a
 * default style.
 */
package com.renverex.mobilebanking.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The application's button, declared in layouts by its full class name.
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
