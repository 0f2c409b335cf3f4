package com.valsaro.tmojis.helpers;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets an edit go through only when the whole text after it is a whole number from min to max.
 */
public class NumberRangeFilter implements InputFilter {

    private final int min;
    private final int max;

    public NumberRangeFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // Clearing the field is allowed; the settings screen stores nothing for an empty field.
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: rejected below
        }
        // Keeps what the edit would replace, so a rejected paste over a selection deletes nothing.
        return dest.subSequence(dstart, dend);
    }
}
