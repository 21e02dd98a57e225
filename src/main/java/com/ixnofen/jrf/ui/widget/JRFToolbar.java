/*
 * A Toolbar subclass that only passes on the XML inflation constructor and adds no behaviour.
 */
package com.ixnofen.jrf.ui.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

public class JRFToolbar extends Toolbar {

    public JRFToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
