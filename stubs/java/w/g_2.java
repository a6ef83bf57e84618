// Stand-in for androidx core's FontsContractCompat.FontInfo: the font's uri and the fetch status.
package w;

import android.net.Uri;

public final class g_2 {
    public final Uri a;
    public final int e;

    public g_2(Uri uri, int status) {
        this.a = uri;
        this.e = status;
    }
}
