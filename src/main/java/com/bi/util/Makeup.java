/*
 * Builds styled Android text in one chained expression. Each append starts a new section at the
 * current end of the text, and the style calls that follow add spans to that latest section only.
 * build copies the text into a SpannableStringBuilder and applies each section's spans over its
 * own range. For example, new Makeup("Hi ").b().append("you").u() makes 0–3 bold and 3–6
 * underlined.
 */
package com.bi.util;

import android.graphics.Typeface;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.List;

public class Makeup {
    private StringBuilder stringBuilder;
    private List<SpanSection> spanSections;
    /**
     * Set by the constructor's append, so style calls made before any further append style the
     * constructor's text.
     */
    private SpanSection current;

    public Makeup s() {
        StrikethroughSpan span = new StrikethroughSpan();
        current.spans.add(span);
        return this;
    }

    public Makeup u() {
        UnderlineSpan span = new UnderlineSpan();
        current.spans.add(span);
        return this;
    }

    public Makeup b() {
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        current.spans.add(span);
        return this;
    }

    public Makeup i() {
        StyleSpan span = new StyleSpan(Typeface.ITALIC);
        current.spans.add(span);
        return this;
    }

    public Makeup tcol(int color) {
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        current.spans.add(span);
        return this;
    }

    public Makeup bcol(int color) {
        BackgroundColorSpan span = new BackgroundColorSpan(color);
        current.spans.add(span);
        return this;
    }

    public Makeup size(float s) {
        RelativeSizeSpan span = new RelativeSizeSpan(s);
        current.spans.add(span);
        return this;
    }

    /**
     * One appended piece: its start offset in the whole text, plus the spans that cover it.
     */
    private class SpanSection {
        private final ArrayList<ParcelableSpan> spans = new ArrayList<ParcelableSpan>();
        private final String text;
        private final int startIndex;

        public SpanSection(String text, int index) {
            this.text = text;
            this.startIndex = index;
        }

        public void apply(SpannableStringBuilder spannable) {
            if (spannable == null) {
                return;
            }

            for (ParcelableSpan span : spans) {
                // INCLUSIVE_EXCLUSIVE means text later inserted at the section's start takes the
                // style, while text inserted at its end does not.
                spannable.setSpan(span, startIndex,
                        startIndex + text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

    }

    public Makeup(String text) {
        stringBuilder = new StringBuilder();
        spanSections = new ArrayList<SpanSection>();
        append(text);
    }

    /**
     * Returns this for chaining. The previous section moves to spanSections, so style calls no
     * longer reach it.
     */
    public Makeup append(String text) {
        if (current != null) {
            spanSections.add(current);
        }
        current = new SpanSection(text, stringBuilder.length());
        stringBuilder.append(text);
        return this;
    }

    /**
     * Creates a new SpannableStringBuilder on each call, but sets the same span instances each
     * time.
     */
    public SpannableStringBuilder build() {
        SpannableStringBuilder s = new SpannableStringBuilder(stringBuilder.toString());
        for (SpanSection spanSection : spanSections) {
            spanSection.apply(s);
        }
        // The last appended section is not yet in spanSections
        if (current != null) {
            current.apply(s);
        }
        return s;
    }
    @Override
    public String toString() {
        return stringBuilder.toString();
    }
}
