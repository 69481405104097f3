/*
 * Stand-in for AppCompat's internal text-view font callback (generated name, not public in any
 * served package): b hands a loaded Typeface to its TextView.
 */
package k;

import android.graphics.Typeface;
import android.widget.TextView;

public final class v0_2 {
    private final TextView textView;

    public v0_2(TextView textView) {
        this.textView = textView;
    }

    public void b(Typeface typeface) {
        textView.setTypeface(typeface);
    }
}
