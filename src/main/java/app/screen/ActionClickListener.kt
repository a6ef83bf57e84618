/*
 * A click handler whose behavior is fixed by an integer at construction: 0 retries loading on the
 * main screen, 1 opens the diagnostics screen, and any other value copies a diagnostics report to
 * the clipboard. The report is two text lines followed by a pretty-printed JSON object with the
 * active route, config flags and one entry per route snapshot. Cases 0 and 1 cast the owner to
 * MainActivity and the rest cast it to DiagnosticsActivity, so a mismatched action and host throws
 * ClassCastException.
 */
package app.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Toast
import app.routing.RouteFlavor
import app.support.CommonUtils
import com.talsanor.app.ui.DiagnosticsActivity
import com.talsanor.app.ui.MainActivity
import java.util.Date
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * 处理按钮点击：主界面重试、打开诊断页、复制诊断信息到剪贴板。
 *
 * @param owner 宿主 Activity（MainActivity 或 DiagnosticsActivity）
 * @param action 按钮类型标记：0 重试，1 打开诊断页，其余为复制诊断信息
 */
class ActionClickListener(
    val owner: android.app.Activity,
    val action: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val activity = owner as MainActivity
                // Show the loading overlay before scheduling the refresh and reloading, so the
                // error overlay does not stay up during the retry.
                activity.errorOverlay.visibility = View.GONE
                activity.loadingOverlay.visibility = View.VISIBLE
                CommonUtils.getApp().routeState.scheduleRefresh("retry")
                activity.loadGateway()
            }
            1 -> {
                val activity = owner as MainActivity
                val intent = Intent(activity, DiagnosticsActivity::class.java)
                activity.startActivity(intent)
            }
            else -> {
                val activity = owner as DiagnosticsActivity
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val diag = StringBuilder()
                val app = CommonUtils.getApp()
                diag.append("StarDream Android 2.0.1(10) web=${app.webInfo.version()} cfg=v${app.config.remote.version}\n")
                diag.append("device=${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.RELEASE} time=${Date()}\n")
                // This is null when no route is active, and then the state lookup below is
                // skipped.
                val route = app.routeState.activeRoute
                // 读取当前路由状态需持有路由表锁
                val active = route?.let { app.routeState.lock.withLock { app.routeState.states[it.toKey()] } }
                val cfg = app.routeState.store.remote
                val top = JSONObject()
                val activeObj = route?.let {
                    // A route with no recorded state still gets an entry here, with empty strings
                    // for ip and decoy and -1 for latencyMs.
                    JSONObject()
                        .put("id", it.toKey())
                        .put("host", it.host)
                        .put("flavor", it.flavor.name)
                        .put("decoy", it.decoy ?: "")
                        .put("ip", active?.lastMessage ?: "")
                        .put("latencyMs", active?.start ?: -1L)
                }
                // When activeObj is null, org.json's put removes the key, so "active" is left out
                // of the JSON rather than written as null.
                top.put("active", activeObj)
                    .put("configVersion", cfg.version)
                    .put("configStale", cfg.dirty)
                    .put("configBuiltin", cfg.enabled)
                    .put("allDownSince", app.routeState.downSinceMillis)
                val candidates = JSONArray()
                for (state in app.routeState.snapshot()) {
                    // This when has no else branch, so a new RouteFlavor constant must get a label
                    // here or the file will not compile.
                    val label = when (state.route.flavor) {
                        RouteFlavor.SYSTEM_DNS -> "${state.route.host} · 系统 DNS"
                        RouteFlavor.DIRECT_IP -> "${state.route.host} · IP 直连"
                        RouteFlavor.DECOY_SNI -> "${state.route.host} · 伪装 SNI(${state.route.decoy})"
                    }
                    candidates.put(JSONObject()
                        .put("id", state.route.toKey())
                        .put("label", label)
                        .put("state", state.status.name)
                        .put("latencyMs", state.start)
                        .put("ip", state.lastMessage ?: "")
                        .put("error", state.lastError ?: "")
                        .put("cooldownUntil", state.retryAtMillis)
                    )
                }
                top.put("candidates", candidates)
                // The JSON is indented by 2 spaces and appended after the header lines, so the
                // whole report is copied as a single plain-text clip.
                clipboard.setPrimaryClip(ClipData.newPlainText("stardream-diag", diag.append(top.toString(2)).toString()))
                Toast.makeText(activity, "诊断信息已复制", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
