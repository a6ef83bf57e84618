// Stand-in for androidx emoji2's FontRequestEmojiCompatConfig loader: only the members the bundled code calls.
package androidx.emoji2.text;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import app.support.CommonUtils;

public final class FontRequestMetadataLoader {
    public final Object lock = new Object();
    public CommonUtils callback;
    public final Context context;
    public final FontRequest request;

    public FontRequestMetadataLoader(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    // The first font the provider gives for the request; a failed fetch or an empty result throws.
    public FontsContractCompat.FontInfo retrieveFontInfo() throws PackageManager.NameNotFoundException {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
        if (result.getStatusCode() != 0 || result.getFonts().length == 0) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        return result.getFonts()[0];
    }

    public void cleanUp() {
    }
}
