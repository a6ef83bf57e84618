// Stand-in for androidx emoji2's font request metadata loader: the members the bundled loading code uses.
package androidx.emoji2.text;

import android.content.Context;

import androidx.core.provider.FontRequest;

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

    // No font provider can be reached here: the fetch reports status 1 (not found).
    public w.g_2 b() {
        return new w.g_2(null, 1);
    }

    public void a() {
        synchronized (f) {
            j = null;
        }
    }
}
