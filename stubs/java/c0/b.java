// Stand-in for androidx core's TypefaceCompatUtil file mapping: no font file can be had here.
package c0;

import android.content.Context;
import android.net.Uri;

import java.nio.MappedByteBuffer;

public final class b {
    public static MappedByteBuffer H(Context context, Uri uri) {
        return null;
    }
}
