// Stand-in for androidx core's TypefaceCompat: no font file can be had here.
package s.f;

import android.content.Context;
import android.graphics.Typeface;

public final class a {
    public static Typeface r(Context context, w.g_2[] fonts, int style) {
        return null;
    }
}
