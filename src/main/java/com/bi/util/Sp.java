package com.bi.util;

import android.text.style.RelativeSizeSpan;

/**
 * Span factories for Spanner.append.
 */
public class Sp {

    /**
     * Scales the text by proportion, e.g. .8f for 80% of the normal size.
     */
    public static RelativeSizeSpan scaleSize(float proportion) {
        return new RelativeSizeSpan(proportion);
    }
}
