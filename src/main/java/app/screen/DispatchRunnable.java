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
import androidx.emoji2.text.q_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.x_2;

import com.talsanor.app.App;
import com.talsanor.app.ui.DiagnosticsActivity;
import com.talsanor.app.ui.SplashActivity;

import i.W_2;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

/**
 * One runnable type for several posted jobs. mode selects the job, and target must be of the type
 * that mode casts to, or run throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public DispatchRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                int flag = DiagnosticsActivity.DEFAULT_FLAG;
                ((DiagnosticsActivity) this.target).refreshStatus();
                return;
            }
            case 1: {
                App app = (App) this.target;
                int flag = SplashActivity.DEFAULT_FLAG;
                // awaitRoute may wait up to 5000 ms. The config is loaded if a route came back or
                // hosts are already known; otherwise nothing happens.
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
                // The pending runnable is cleared after it runs, so it runs at most once. If it
                // throws, the field stays set.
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
                q_2 loader = (q_2) this.target;
                // With no callback registered there is nobody to deliver to, so the font is not
                // fetched at all.
                synchronized (loader.f) {
                    if (loader.j == null) {
                        return;
                    }
                }

                Throwable error;
                try {
                    FontsContractCompat.FontInfo font = loader.b();
                    int status = font.getResultCode();
                    if (status == 2) {
                        synchronized (loader.f) {
                        }
                    }

                    // Any non-zero status becomes an exception, which the catch below hands to
                    // onError.
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }

                    T.n_2 repo;
                    int traceFlag = v.g_2.a;
                    // The trace sections are nested, and the finally blocks close the inner one
                    // first, so begin and end stay balanced even on a throw.
                    try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.c;
                        FontsContractCompat.FontInfo[] fonts = new FontsContractCompat.FontInfo[]{font};
                        Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, fonts, 0);
                        MappedByteBuffer buffer = (MappedByteBuffer) TypefaceCompatUtil.mmap(loader.c, null, font.getUri());
                        // A missing buffer or a missing typeface each fail the load.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new T.n_2(typeface, CommonUtils.readMetadataTable(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }

                    // The callback is read and invoked under loader.f, so clearing it elsewhere
                    // cannot race with delivery.
                    synchronized (loader.f) {
                        CommonUtils callback = loader.j;
                        if (callback != null) {
                            callback.handleEvent(repo);
                        }
                    }
                    // loader.a() runs on both the success path and the failure path.
                    loader.a();
                    return;
                } catch (Throwable t) {
                    error = t;
                }

                synchronized (loader.f) {
                    CommonUtils callback = loader.j;
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
                loader.a();
                return;
            }
            case 6: {
                x_2 owner = (x_2) this.target;
                int resumedCount = owner.d;
                s_2 registry = owner.h;
                // ON_PAUSE is dispatched only when resumedCount is zero, and owner.e records that
                // it was.
                if (resumedCount == 0) {
                    owner.e = true;
                    registry.d(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                }

                // ON_STOP follows only after that pause, and only when owner.c is zero.
                if (owner.c == 0 && owner.e) {
                    registry.d(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                    owner.f = true;
                }

                return;
            }
            case 7: {
                // recreate the activity; below API 28 try the reflective path first
                Activity activity = (Activity) this.target;
                // A finishing activity is not recreated.
                if (!activity.isFinishing()) {
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 28) {
                        Class<?> recreatorClass = p.d_2.a;
                        activity.recreate();
                    } else {
                        Class<?> recreatorClass = p.d_2.a;
                        boolean oreo = sdk == 26 || sdk == 27;
                        Method stopMethod = p.d_2.f;
                        // On API 26 and 27 the reflective path needs stopMethod; in every case it
                        // needs p.d_2.e or p.d_2.d. Any missing piece goes straight to the plain
                        // recreate.
                        if ((!oreo || stopMethod != null) && (p.d_2.e != null || p.d_2.d != null)) {
                            try {
                                Object token = p.d_2.c.get(activity);
                                if (token != null) {
                                    Object thread = p.d_2.b.get(activity);
                                    if (thread != null) {
                                        Application application = activity.getApplication();
                                        p.c_2 callbacks = new p.c_2(activity);
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = p.d_2.g;
                                        handler.post(new p.b(callbacks, 0, token));
                                        // The finally posts the second p.b whether or not the
                                        // invoke throws.
                                        try {
                                            if (oreo) {
                                                Integer zero = 0;
                                                Boolean no = Boolean.FALSE;
                                                // The arguments must match the reflected method
                                                // exactly. A mismatch throws, is caught below and
                                                // ends in a plain recreate.
                                                stopMethod.invoke(thread, token, null, null, zero, no, null, null, no, no);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            handler.post(new p.b(application, callbacks, 1, false));
                                        }
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                                // fall back to a plain recreate below
                            }
                        }
                        activity.recreate();
                    }
                }

                return;
            }
            default: {
                // getClass() throws NullPointerException when target is null and has no other
                // effect.
                Object value = this.target;
                ((W_2) value).getClass();
            }
        }
    }
}
