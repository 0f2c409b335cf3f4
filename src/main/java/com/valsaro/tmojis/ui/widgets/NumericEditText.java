/*
 * A single-line text field that opens the number keyboard. Both settings are applied after the
 * layout attributes, so they replace any given in XML.
 */
package com.valsaro.tmojis.ui.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A one-line field for whole numbers.
 */
public class NumericEditText extends AppCompatEditText {

    public NumericEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setMaxLines(1);
    }
}
