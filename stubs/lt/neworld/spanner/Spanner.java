/*
 * Stand-in for lt.neworld.spanner.Spanner, which no registry serves: a SpannableStringBuilder
 * whose append(text, spans...) appends the text and sets each given span object over it.
 */
package lt.neworld.spanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class Spanner extends SpannableStringBuilder {

    @Override
    public Spanner append(CharSequence text) {
        super.append(text);
        return this;
    }

    public Spanner append(CharSequence text, Object... spans) {
        int start = length();
        super.append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
