/*
 * Stand-in for android.support.v7.widget.AppCompatAutoCompleteTextView (the old support library isn't
 * served), the superclass of the served com.rengwuxian.materialedittext.MaterialAutoCompleteTextView:
 * the androidx class of the same name under the old name.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatAutoCompleteTextView extends androidx.appcompat.widget.AppCompatAutoCompleteTextView {
    public AppCompatAutoCompleteTextView(Context context) {
        super(context);
    }

    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
