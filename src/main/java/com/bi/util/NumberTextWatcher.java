package com.bi.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.valdevel.ipos.R;

import java.math.BigInteger;
import java.text.DecimalFormat;

/**
 * Shows a whole number with grouping separators while it is typed, e.g. 15000 as "15,000" (or
 * "15.000", by the default locale). The parsed value is kept in n, and the plain digits are
 * stored under R.id.item so a form reads them instead of the formatted text.
 */
public class NumberTextWatcher implements TextWatcher {
    private final DecimalFormat format = new DecimalFormat("#,###");
    private final EditText et;
    protected Number n = 0;

    public NumberTextWatcher(EditText et) {
        this.et = et;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String digits = s.toString().replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            n = 0;
            et.setTag(R.id.item, null);
            return;
        }
        n = new BigInteger(digits);
        et.setTag(R.id.item, n.toString());
        String text = format.format(n);
        if (!text.equals(s.toString())) {
            // The cursor keeps its distance from the end of the text.
            int fromEnd = s.length() - et.getSelectionEnd();
            et.removeTextChangedListener(this);
            et.setText(text);
            et.setSelection(Math.max(0, Math.min(text.length(), text.length() - fromEnd)));
            et.addTextChangedListener(this);
        }
    }
}
