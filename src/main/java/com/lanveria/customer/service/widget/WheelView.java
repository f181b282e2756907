/*
 * Wraps NumberPicker so that setData maps the indices 0 to size-1 onto the given texts and
 * getSelectedText maps the current index back to its text.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * Wheel picker over a list of texts (the platform's NumberPicker showing the texts).
 */
public class WheelView extends NumberPicker {
    private ArrayList<String> data = new ArrayList<String>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
        // Clearing the old texts first keeps the picker from indexing a shorter old array while
        // the range changes.
        setDisplayedValues(null);
        setMinValue(0);
        // An empty list still leaves the range 0 to 0, with no texts shown.
        setMaxValue(Math.max(data.size() - 1, 0));
        setDisplayedValues(data.isEmpty() ? null : data.toArray(new String[data.size()]));
        setWrapSelectorWheel(false);
    }

    public String getSelectedText() {
        return data.isEmpty() ? null : data.get(getValue());
    }
}
