/*
 * A single Runnable type whose mode, fixed at construction, picks one of several unrelated jobs to
 * run against the untyped target. Each branch casts the target to its own type. The jobs are:
 * refreshing the diagnostics status, loading the config at splash once a route or hosts exist,
 * rebuilding an options menu, loading emoji font metadata for a loader's callback, sending
 * process-level pause and stop events, and recreating an activity. A target of the wrong type
 * fails with ClassCastException when run.
 */
package app.screen;

import app.support.CommonUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.FontRequestMetadataLoader;
import androidx.emoji2.text.MetadataRepo;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.talsanor.app.App;
import com.talsanor.app.ui.DiagnosticsActivity;

import i.W_2;

import recreator.ActivityRecreator;
import recreator.LifecycleCheckCallbacks;
import recreator.RecreatorRunnable;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

public final class DispatchRunnable implements Runnable {
    public final int mode;
    /**
     * Cast per mode, so the caller must pass the type the chosen branch expects.
     */
    public final Object target;

    public DispatchRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ((DiagnosticsActivity) this.target).refreshStatus();
                return;
            }
            case 1: {
                App app = (App) this.target;
                // Loads the config only when awaitRoute returns a route or the remote config
                // already lists hosts; otherwise the runnable does nothing.
                if (app.getRouteState().awaitRoute(5000L) != null || !app.getConfig().remote.hosts.isEmpty()) {
                    app.getConfig().load(app.getRouteState(), app.getSettings(), "splash");
                    return;
                }

                return;
            }
            case 2:
                ((Activity) this.target).invalidateOptionsMenu();
                return;
            case 3: {
                androidx.activity.h_2 holder = (androidx.activity.h_2) this.target;
                Runnable pending = holder.b;
                if (pending != null) {
                    pending.run();
                    holder.b = null;
                }

                return;
            }
            case 4:
                e.h_2.b((e.h_2) this.target);
                return;
            case 5: {
                // load the emoji font and hand the metadata to the waiting callback
                FontRequestMetadataLoader loader = (FontRequestMetadataLoader) this.target;
                // Stops before any font work if no callback is waiting.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }

                Throwable error;
                try {
                    FontsContractCompat.FontInfo font = loader.retrieveFontInfo();
                    int status = font.getResultCode();
                    // A non-zero result code is turned into an exception so it reaches the onError
                    // path below.
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }

                    MetadataRepo repo;
                    try {
                        // Each beginSection is paired with an endSection in a finally block, so
                        // trace sections stay balanced even when a step throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.context;
                        FontsContractCompat.FontInfo[] fonts = new FontsContractCompat.FontInfo[]{font};
                        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, fonts, 0);
                        MappedByteBuffer buffer = (MappedByteBuffer) TypefaceCompatUtil.mmap(loader.context, null, font.getUri());
                        // Both the typeface and the memory-mapped font file are required; either
                        // one missing is reported as an error.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new MetadataRepo(typeface, CommonUtils.readMetadataTable(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }

                    // The callback is read and invoked under loader.lock, so clearing it elsewhere
                    // cannot race with delivery.
                    synchronized (loader.lock) {
                        CommonUtils callback = loader.callback;
                        if (callback != null) {
                            callback.onLoaded(repo);
                        }
                    }
                    // loader.cleanUp() runs on both the success path and the failure path.
                    loader.cleanUp();
                    return;
                } catch (Throwable t) {
                    error = t;
                }

                synchronized (loader.lock) {
                    CommonUtils callback = loader.callback;
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
                loader.cleanUp();
                return;
            }
            case 6: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) this.target;
                // The counters are read when this runs, not when it was created, so an activity
                // resumed or started in the meantime prevents the events.
                int resumedCount = owner.resumedCounter;
                LifecycleRegistry registry = owner.registry;
                // ON_PAUSE is dispatched only when resumedCount is zero; owner.pauseSent records that
                // it was.
                if (resumedCount == 0) {
                    owner.pauseSent = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }

                // ON_STOP follows only after that pause, and only when owner.startedCounter is zero.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }

                return;
            }
            case 7: {
                // recreate the activity; below API 28 try the reflective path first
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    // API 28 and later use the platform recreate directly.
                    if (sdk >= 28) {
                        activity.recreate();
                    } else {
                        boolean oreo = sdk == 26 || sdk == 27;
                        Method relaunchMethod = ActivityRecreator.requestRelaunchActivityMethod;
                        // On API 26 and 27 the reflective path needs relaunchMethod; in every case it
                        // needs a performStopActivity method. Any missing piece goes straight to the plain
                        // recreate.
                        if ((!oreo || relaunchMethod != null) && (ActivityRecreator.performStopActivity2ParamsMethod != null || ActivityRecreator.performStopActivity3ParamsMethod != null)) {
                            try {
                                // Token and main thread are read through reflected fields. A null
                                // value falls through to the plain recreate below, and a
                                // reflection error is caught with the same result.
                                Object token = ActivityRecreator.tokenField.get(activity);
                                if (token != null) {
                                    Object thread = ActivityRecreator.mainThreadField.get(activity);
                                    if (thread != null) {
                                        Application application = activity.getApplication();
                                        // The lifecycle callbacks are registered before the
                                        // relaunch and handed, with the token, to the first posted
                                        // RecreatorRunnable.
                                        LifecycleCheckCallbacks callbacks = new LifecycleCheckCallbacks(activity);
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = ActivityRecreator.mainHandler;
                                        handler.post(new RecreatorRunnable(callbacks, 0, token));
                                        // The finally posts the second RecreatorRunnable whether or not the
                                        // invoke throws.
                                        try {
                                            if (oreo) {
                                                // On API 26 and 27 the relaunch goes through the
                                                // reflected method with the thread and token. Below
                                                // 26 the platform recreate is called while the
                                                // callbacks are registered.
                                                relaunchMethod.invoke(thread, token, null, null, 0, false, null, null, false, false);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            handler.post(new RecreatorRunnable(application, callbacks, 1, false));
                                        }
                                        // Returning here keeps the fallback recreate below from
                                        // also running.
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                                // fall back to a plain recreate below
                            }
                        }
                        // Reached when a reflective prerequisite is missing, or when the
                        // reflective path threw, including from invoke after the finally posted
                        // its runnable.
                        activity.recreate();
                    }
                }

                return;
            }
            default: {
                Object value = this.target;
                ((W_2) value).getClass();
            }
        }
    }
}
