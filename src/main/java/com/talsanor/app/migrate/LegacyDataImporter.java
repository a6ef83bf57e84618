/*
 * Copies values reported by a legacy page into the TokenVault's SharedPreferences, then marks
 * migration done, destroys the WebView used to read the values and calls onFinished. Callers share
 * a BooleanRef, so only the first call with a given flag does any work. Parse failures are
 * swallowed, and the migration flag is written and onFinished invoked whether or not the JSON
 * could be read.
 */
package com.talsanor.app.migrate;

import app.support.CommonUtils;

import app.bridge.TokenVault;

import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.talsanor.app.ui.SplashActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.json.JSONObject;

public final class LegacyDataImporter {
    public final TokenVault vault;

    /**
     * The activity argument is not stored; only the vault is kept.
     */
    public LegacyDataImporter(SplashActivity splashActivity, TokenVault tokenVault) {
        Intrinsics.checkNotNullParameter(tokenVault, "vault");
        this.vault = tokenVault;
    }

    public static final void importLegacyData(Function0 onFinished, LegacyDataImporter legacyDataImporter, Ref.BooleanRef booleanRef, Ref.ObjectRef objectRef, String str) {
        // The flag is set before any work, so a re-entrant or later call with the same BooleanRef
        // skips everything, including onFinished.
        if (!booleanRef.element) {
            booleanRef.element = true;
            try {
                // A null string skips parsing but still reaches the cookie read, the migration
                // flag and the finish callback.
                if (str != null) {
                    JSONObject jSONObject = new JSONObject(str);
                    String stringOrEmpty = jSONObject.optString("stardream_token", "");
                    Intrinsics.checkNotNull(stringOrEmpty);
                    // An existing non-empty token is never overwritten. For example, if the stored
                    // token is absent or empty it takes the legacy value, but a stored "x" stays
                    // "x".
                    if (stringOrEmpty.length() > 0) {
                        String string = legacyDataImporter.vault.prefs.getString("token", null);
                        if (string == null || string.length() == 0) {
                            SharedPreferences.Editor edit = legacyDataImporter.vault.prefs.edit();
                            if (stringOrEmpty.length() == 0) {
                                edit.remove("token");
                            } else {
                                edit.putString("token", stringOrEmpty);
                            }
                            edit.apply();
                        }
                    }
                    // Each of the two extra keys is stored as "kv:" followed by the key name. A
                    // missing or empty value leaves the stored entry untouched, because optString
                    // returns "" and the value becomes null.
                    for (String key : (List<String>) ArraysKt.asList(new String[]{"stardream_ref", "stardream_source"})) {
                        String stringOrEmpty2 = jSONObject.optString(key, "");
                        Intrinsics.checkNotNull(stringOrEmpty2);
                        String value = stringOrEmpty2.length() <= 0 ? null : stringOrEmpty2;
                        if (value != null) {
                            TokenVault vault = legacyDataImporter.vault;
                            vault.getClass();
                            Intrinsics.checkNotNullParameter(key, "key");
                            SharedPreferences.Editor edit2 = vault.prefs.edit();
                            if (value.length() == 0) {
                                edit2.remove("kv:".concat(key));
                            } else {
                                edit2.putString("kv:".concat(key), value);
                            }
                            edit2.apply();
                        }
                    }
                    Iterator<String> keys = jSONObject.keys();
                    Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                    // Collects the remaining JSON keys into a list
                    Sequence keySequence = SequencesKt.asSequence(keys);
                    Iterator keyIterator = keySequence.iterator();
                    List keyList;
                    // No keys gives the shared empty list, exactly one key gives a singleton list,
                    // and two or more give an ArrayList in iterator order.
                    if (!keyIterator.hasNext()) {
                        keyList = EmptyList.INSTANCE;
                    } else {
                        Object first = keyIterator.next();
                        if (!keyIterator.hasNext()) {
                            keyList = CommonUtils.singletonListOf(first);
                        } else {
                            ArrayList list = new ArrayList<>();
                            list.add(first);
                            while (keyIterator.hasNext()) {
                                list.add(keyIterator.next());
                            }
                            keyList = list;
                        }
                    }
                    keyList.toString();
                }
                Object cookieResult;
                // Any throwable from CookieManager is captured as a Result.Failure, which the next
                // line turns into null instead of letting it escape.
                try {
                    cookieResult = CookieManager.getInstance().getCookie("https://legacy-web.example/");
                } catch (Throwable th) {
                    cookieResult = new Result.Failure(th);
                }
                String cookies = (String) (!(cookieResult instanceof Result.Failure) ? cookieResult : null);
            } catch (Exception e) {
                e.toString();
            }
            // Written outside the try, so migration counts as done even when nothing could be
            // imported.
            legacyDataImporter.vault.prefs.edit().putBoolean("migrated_from_v8", true).apply();
            try {
                // Errors while destroying the WebView are ignored, so onFinished is still called.
                WebView webView = (WebView) objectRef.element;
                if (webView != null) {
                    webView.destroy();
                }
            } catch (Exception ignored) {
            }
            onFinished.invoke();
        }
    }
}
