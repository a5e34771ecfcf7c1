package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

/**
 * Stand-in for org.honorato.multistatetogglebutton's MultiStateToggleButton (not served by the
 * registry): one Button per text of the layout's android:entries (a string array), each keeping
 * its on/off state from taps; single choice by default, see enableMultipleChoice. Only the
 * members the app calls.
 */
public class MultiStateToggleButton extends ToggleButton {

    private static final int COLOR_ON = 0xFF00ACED;
    private static final int COLOR_OFF = 0xFFE0E0E0;

    private Button[] mButtons = new Button[0];
    private boolean[] mStates = new boolean[0];

    public MultiStateToggleButton(Context context) {
        this(context, null);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence[] texts = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
            texts = a.getTextArray(0);
            a.recycle();
        }
        setElements(texts == null ? new CharSequence[0] : texts);
    }

    private void setElements(CharSequence[] texts) {
        removeAllViews();
        mButtons = new Button[texts.length];
        mStates = new boolean[texts.length];
        for (int i = 0; i < texts.length; i++) {
            final int position = i;
            Button button = new Button(getContext());
            button.setText(texts[i]);
            button.setAllCaps(false);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(v -> onButtonClicked(position));
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            mButtons[i] = button;
            refresh(i);
        }
    }

    private void onButtonClicked(int position) {
        if (mMultipleChoice) {
            mStates[position] = !mStates[position];
            refresh(position);
            if (listener != null) listener.onValueChanged(position);
        } else {
            setValue(position);
        }
    }

    /** Turns on the button at value (and, in single choice, off the others); tells the listener. */
    @Override
    public void setValue(int value) {
        for (int i = 0; i < mStates.length; i++) {
            if (i == value) mStates[i] = true;
            else if (!mMultipleChoice) mStates[i] = false;
            refresh(i);
        }
        if (listener != null) listener.onValueChanged(value);
    }

    /** One state per button, in the order of the entries; a copy. */
    @Override
    public boolean[] getStates() {
        return mStates.clone();
    }

    private void refresh(int i) {
        mButtons[i].setSelected(mStates[i]);
        mButtons[i].setBackgroundColor(mStates[i] ? COLOR_ON : COLOR_OFF);
        mButtons[i].setTextColor(mStates[i] ? Color.WHITE : Color.DKGRAY);
    }
}
