// Stand-in for androidx emoji2's FontRequestEmojiCompatConfig loader: only the members the bundled code calls.
package androidx.emoji2.text;

import android.content.Context;

import androidx.core.provider.FontRequest;

import app.support.CommonUtils;

public final class q_2 {
    public final Object f = new Object();
    public CommonUtils j;
    public final Context c;

    public q_2(Context context, FontRequest request) {
        this.c = context;
    }

    // No font provider can be reached here: the fetch reports status 1 (not found).
    public w.g_2 b() {
        return new w.g_2(null, 1);
    }

    public void a() {
    }
}
