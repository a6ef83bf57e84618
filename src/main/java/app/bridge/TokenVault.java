package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session values the gateway seeds into the page's local storage: "token", "kv:<key>", and the legacy import flag
 * "migrated_from_v8".
 */
public final class TokenVault {
    public final SharedPreferences prefs;

    public TokenVault(Context context) {
        this.prefs = context.getSharedPreferences("sd_vault", Context.MODE_PRIVATE);
    }
}
