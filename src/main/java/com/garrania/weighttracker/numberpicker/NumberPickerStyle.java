package com.garrania.weighttracker.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The number picker of the weight and height dialogs: a framework NumberPicker with the range and
 * value calls the screens use.
 */
public class NumberPickerStyle extends NumberPicker {

    public NumberPickerStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRange(int start, int end) {
        setMinValue(start);
        setMaxValue(end);
    }

    public void setCurrent(int current) {
        setValue(current);
    }

    public int getCurrent() {
        return getValue();
    }

    /**
     * Takes a value typed into the picker's text field, which the picker reads only when that
     * field loses focus.
     */
    public void updateView() {
        clearFocus();
    }

    public void refresh() {
        invalidate();
    }
}
