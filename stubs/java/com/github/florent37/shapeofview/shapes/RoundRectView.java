// Stand-in for com.github.florent37:shapeofview's RoundRectView, which no registry here serves.
// A plain FrameLayout that layouts can inflate: the code calls only View methods on it.
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Children are drawn unclipped, while the library's view rounds the corners.
 */
public class RoundRectView extends FrameLayout {
    public RoundRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
