/*
 * Function1 that receives the JSON string reported by the legacy page and hands it to
 * LegacyDataImporter.importLegacyData on the given handler's thread. It carries the shared done
 * flag, the holder of the WebView and the finish callback, so the import can run at most once per
 * flag and can destroy that WebView when it finishes.
 */
package com.talsanor.app.migrate;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class JsonDoneCallback implements Function1 {
    public final Ref.BooleanRef doneFlag;
    public final Handler handler;
    public final LegacyDataImporter migrator;
    public final Function0 finishCallback;
    public final Ref.ObjectRef webViewHolder;

    public JsonDoneCallback(Handler handler, Ref.BooleanRef booleanRef, LegacyDataImporter legacyDataImporter, Ref.ObjectRef objectRef, Function0 onFinished) {
        this.handler = handler;
        this.doneFlag = booleanRef;
        this.migrator = legacyDataImporter;
        this.webViewHolder = objectRef;
        this.finishCallback = onFinished;
    }

    @Override
    public final Object invoke(Object obj) {
        String str = (String) obj;
        Intrinsics.checkNotNullParameter(str, "json");
        Ref.BooleanRef booleanRef = this.doneFlag;
        LegacyDataImporter legacyDataImporter = this.migrator;
        Ref.ObjectRef objectRef = this.webViewHolder;
        Function0 onFinished = this.finishCallback;
        // Posting moves the import off the thread that invoked this function and onto the
        // handler's looper. Unit is returned at once, before the import has run.
        this.handler.post(() -> LegacyDataImporter.importLegacyData(onFinished, legacyDataImporter, booleanRef, objectRef, str));
        return Unit.INSTANCE;
    }
}
