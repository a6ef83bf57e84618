// Stand-in for androidx core's PrecomputedTextCompat.Params: only the constructors the bundled code calls.
package layout;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

public final class TextLayoutParams {
    public TextLayoutParams(PrecomputedText.Params params) {
    }

    public TextLayoutParams(TextPaint paint, TextDirectionHeuristic direction, int breakStrategy, int hyphenationFrequency) {
    }
}
