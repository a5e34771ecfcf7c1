package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for org.honorato.multistatetogglebutton's ToggleButton base (not served by the
 * registry): a horizontal LinearLayout with the value listener and the single/multiple choice
 * flag. Only the members the app calls.
 */
public abstract class ToggleButton extends LinearLayout {

    /** Called with the index of the button the user (or setValue) chose. */
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    protected OnValueChangedListener listener;
    protected boolean mMultipleChoice = false;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /** With multiple choice, each tap toggles its own button; otherwise one button is on. */
    public void enableMultipleChoice(boolean enable) {
        mMultipleChoice = enable;
    }

    public abstract void setValue(int value);

    public abstract boolean[] getStates();
}
