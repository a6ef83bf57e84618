// Stand-in for androidx emoji2's FontRequestEmojiCompatConfig loader: only the members the bundled code calls.
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import app.support.CommonUtils;

public final class q_2 {
    public final Object f = new Object();
    public CommonUtils j;
    public final Context c;
    public final FontRequest request;

    public q_2(Context context, FontRequest request) {
        this.c = context;
        this.request = request;
    }

    // The first font the provider gives for the request; a failed fetch or an empty result throws.
    public FontsContractCompat.FontInfo b() throws PackageManager.NameNotFoundException {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(c, null, request);
        if (result.getStatusCode() != 0 || result.getFonts().length == 0) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        return result.getFonts()[0];
    }

    public void a() {
    }
}
