/*
 * JavaScript interface whose done method passes the page's JSON string to the Function1 given at
 * construction.
 */
package com.talsanor.app.migrate;

import android.webkit.JavascriptInterface;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class LegacyMigrator$Bridge {
    final LegacyDataImporter importer;
    private final Function1 cb;

    public LegacyMigrator$Bridge(LegacyDataImporter legacyDataImporter, Function1 transform) {
        Intrinsics.checkNotNullParameter(transform, "cb");
        this.importer = legacyDataImporter;
        this.cb = transform;
    }

    @JavascriptInterface
    public final void done(String str) {
        Intrinsics.checkNotNullParameter(str, "json");
        // Called on the bridge's calling thread; the callback decides where the work runs.
        this.cb.invoke(str);
    }
}
