/*
 * Stand-in for android.support.v7.widget.AppCompatEditText (the old support library isn't served), the
 * superclass of the served com.rengwuxian.materialedittext.MaterialEditText: the androidx class of the
 * same name under the old name.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatEditText extends androidx.appcompat.widget.AppCompatEditText {
    public AppCompatEditText(Context context) {
        super(context);
    }

    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
