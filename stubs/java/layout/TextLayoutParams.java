// Stand-in for androidx core's PrecomputedTextCompat.Params.
package layout;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

public final class TextLayoutParams {
    public final TextPaint paint;

    public TextLayoutParams(PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
    }

    public TextLayoutParams(TextPaint paint, TextDirectionHeuristic direction, int breakStrategy, int hyphenationFrequency) {
        this.paint = paint;
    }
}
