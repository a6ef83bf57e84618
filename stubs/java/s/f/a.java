// Stand-in for androidx core's TypefaceCompat: builds a typeface from the first font's file.
package s.f;

import android.content.Context;
import android.graphics.Typeface;

public final class a {
    public static Typeface r(Context context, w.g_2[] fonts, int style) {
        return fonts.length == 0 || fonts[0].a == null ? null : Typeface.createFromFile(fonts[0].a.getPath());
    }
}
