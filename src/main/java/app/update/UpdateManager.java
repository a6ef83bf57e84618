/*
 * Offers, downloads, verifies and installs app updates described by the remote config's apk
 * artifact. checkForUpdate decides whether to show an update dialog, and updateDialogShown keeps a
 * second one from opening until a listener clears it. downloadApk tries the artifact's URLs in
 * order, using resolveUrl to turn each into a concrete URL, an optional Host header and a choice
 * of OkHttp client. It hashes the bytes while writing them to the file. installApk hands the file
 * to the system installer or parks it in pendingInstallFile when install permission is missing;
 * unzip is a separate extraction helper.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.gateway.HeaderFilterFunction;
import app.gateway.NamedThreadFactory;
import app.routing.ArtifactInfo;
import app.routing.BootstrapDns;
import app.routing.Route;
import app.routing.RouteFlavor;
import kotlin.collections.ArraysKt;
import app.screen.DialogClickListener;
import kotlin.Triple;

import com.talsanor.app.App;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import okhttp3.Response;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;

public final class UpdateManager {
	public final App app;
	public final SharedPreferences prefs;
	/**
	 * A single thread runs submitted work one task at a time, in submission order.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
	public volatile boolean updateDialogShown = false;
	/**
	 * Holds the file that installApk could not install yet because the install permission was
	 * missing.
	 */
	public volatile File pendingInstallFile = null;

	public UpdateManager(App app) {
		this.app = app;
		// These preferences hold apkDismissedCode, the version code the user last postponed.
		this.prefs = app.getSharedPreferences("sd_update", 0);
	}

	public static void unzip(File file, File file2) throws IOException {
		// The target's canonical path is computed once, and each entry must resolve under it plus
		// a separator. For a target /a/b, an entry resolving to /a/bc/x fails because it does not
		// start with /a/b/.
		String canonicalPath = file2.getCanonicalPath();
		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 8192);
		ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
		try {
			while (true) {
				ZipEntry nextEntry = zipInputStream.getNextEntry();
				if (nextEntry == null) {
					break;
				}
				File file3 = new File(file2, nextEntry.getName());
				String canonicalPath2 = file3.getCanonicalPath();
				Intrinsics.checkNotNullExpressionValue(canonicalPath2, "getCanonicalPath(...)");
				// Reject entries that would land outside the target directory
				if (!StringsKt.startsWith(canonicalPath2, canonicalPath + File.separator, false)) {
					throw new SecurityException("zip slip");
				}
				if (nextEntry.isDirectory()) {
					file3.mkdirs();
				} else {
					File parentFile = file3.getParentFile();
					if (parentFile != null) {
						parentFile.mkdirs();
					}
					// An existing file at that path is overwritten.
					FileOutputStream fileOutputStream = new FileOutputStream(file3);
					try {
						ByteStreamsKt.copyTo(zipInputStream, fileOutputStream, 8192);
					} catch (Throwable th) {
						// closeFinally closes the stream and attaches any close failure as a
						// suppressed exception to the original one, which is then rethrown.
						CloseableKt.closeFinally(fileOutputStream, th);
						throw th;
					}
					fileOutputStream.close();
					zipInputStream.closeEntry();
				}
			}
		} catch (Throwable th) {
			CloseableKt.closeFinally(zipInputStream, th);
			throw th;
		}
		zipInputStream.close();
	}

	public final void checkForUpdate(Activity activity, boolean z) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		// No apk artifact in the config means no update is offered.
		ArtifactInfo artifact = this.app.getConfig().remote.apk;
		if (artifact == null) {
			if (z) {
				Toast.makeText(activity, "当前已是最新版本", 1).show();
				return;
			}
		} else if (artifact.versionCode <= 10) {
			if (z) {
				Toast.makeText(activity, "当前已是最新版本", 1).show();
				return;
			}
		} else if ((z || artifact.force || this.prefs.getInt("apkDismissedCode", 0) < artifact.versionCode) && !this.updateDialogShown) {
			// Set before showing, so a second call before the dialog closes does nothing.
			this.updateDialogShown = true;
			StringBuilder sb = new StringBuilder();
			sb.append(artifact.force ? "此版本为重要更新，需要更新后才能继续使用。" : "新版本已发布，建议更新以获得最佳体验。");
			String str = "";
			if (!StringsKt.isBlank(artifact.notes)) {
				str = "\n\n".concat(artifact.notes);
			}
			sb.append(str);
			// A forced update cannot be cancelled with Back or an outside tap, and it gets no
			// negative button below.
			AlertDialog.Builder positiveButton = new AlertDialog.Builder(activity).setTitle("发现新版本 v".concat(artifact.version)).setMessage(sb.toString()).setCancelable(!artifact.force).setPositiveButton("立即更新", new DialogClickListener(this, activity, artifact, 1));
			if (!artifact.force) {
				positiveButton.setNegativeButton("以后再说", new DismissClickListener(this, artifact));
			}
			positiveButton.setOnDismissListener(new DismissListener(this));
			positiveButton.show();
		}
	}

	public final boolean downloadApk(ArtifactInfo artifactInfo, final File file, DownloadProgressListener downloadProgressListener) {
		// The expected value is compared as an exact string with the joined digest, so its format
		// must match the per-byte text produced by HeaderFilterFunction.
		String expectedSha256 = artifactInfo.sha256;
		// Try each mirror in turn until one delivers a verified file
		for (String url : artifactInfo.urls) {
			try {
				Triple target = resolveUrl(url);
				// A URL that cannot be resolved is skipped and the next one is tried.
				if (target == null) {
					continue;
				}
				String targetUrl = (String) target.getFirst();
				String hostHeader = (String) target.getSecond();
				boolean secure = (Boolean) target.getThird();
				App app = this.app;
				// newBuilder copies the shared client's setup, so the long timeouts set here do
				// not change the shared client.
				OkHttpClient.Builder clientBuilder = (secure ? app.getSettings().secureClient : app.getSettings().fallbackClient).newBuilder();
				clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
				// The call timeout bounds the whole download at 15 minutes, while connecting may
				// take up to 60 seconds.
				clientBuilder.callTimeout(15L, TimeUnit.MINUTES);
				clientBuilder.retryOnConnectionFailure(true);
				OkHttpClient httpClient = clientBuilder.build();
				Request.Builder headersBuilder = new Request.Builder();
				headersBuilder.url(targetUrl);
				if (hostHeader != null) {
					headersBuilder.addHeader("Host", hostHeader);
				}
				Request request = headersBuilder.build();
				Response response = httpClient.newCall(request).execute();
				ResponseBody body = response.body();
				boolean verified;
				try {
					// A non-200 reply leaves the file untouched and moves on to the next URL.
					if (response.code() != 200) {
						verified = false;
					} else {
						// OkHttp reports -1 when the length is unknown, which ProgressUpdater
						// treats as indeterminate.
						long contentLength = body.contentLength();
						MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						try {
							InputStream inputStream = body.source().inputStream();
							try {
								byte[] buffer = new byte[65536];
								long downloaded = 0L;
								while (true) {
									int read = inputStream.read(buffer);
									if (read < 0) {
										break;
									}
									fileOutputStream.write(buffer, 0, read);
									messageDigest.update(buffer, 0, read);
									downloaded += read;
									if (downloadProgressListener != null) {
										// One UI update is posted for each read, which is at most
										// 64 KB.
										downloadProgressListener.activity.runOnUiThread(new ProgressUpdater(contentLength, downloadProgressListener.dialog, downloaded));
									}
								}
							} catch (Throwable th) {
								CloseableKt.closeFinally(inputStream, th);
								throw th;
							}
							inputStream.close();
						} catch (Throwable th) {
							CloseableKt.closeFinally(fileOutputStream, th);
							throw th;
						}
						fileOutputStream.close();
						byte[] digest = messageDigest.digest();
						Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
						String actualSha256 = ArraysKt.joinToString(digest, "", "", "", -1, "...", new HeaderFilterFunction(2));
						// An empty checksum skips verification
						if (expectedSha256.length() > 0 && !Intrinsics.areEqual(actualSha256, expectedSha256)) {
							// A mismatched file is deleted before the next mirror is tried.
							file.delete();
							verified = false;
						} else {
							verified = true;
						}
					}
				} catch (Throwable th) {
					CloseableKt.closeFinally(response, th);
					throw th;
				}
				response.close();
				if (verified) {
					return true;
				}
			} catch (Exception e) {
				// Any failure, whether resolving, network or disk, deletes the partial file and
				// moves on to the next URL.
				file.delete();
			}
		}
		// Reached when every URL failed or the list was empty.
		return false;
	}

	public final void installApk(Activity activity, File file) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		Intrinsics.checkNotNullParameter(file, "file");
		// From API 26 the app needs permission to request package installs, so the user is sent to
		// this package's settings screen first.
		if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
			Toast.makeText(activity, "请允许「星梦」安装应用，然后返回重试", 1).show();
			Intent data = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(data);
			// Installed later, once the user has granted the permission
			this.pendingInstallFile = file;
			return;
		}
		// A content URI from the FileProvider is used because file URIs cannot be handed to
		// another app on newer Android versions.
		Uri uriForFile = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
		Intent interceptIntent = new Intent("android.intent.action.VIEW").setDataAndType(uriForFile, "application/vnd.android.package-archive").addFlags(268435457);
		Intrinsics.checkNotNullExpressionValue(interceptIntent, "addFlags(...)");
		try {
			activity.startActivity(interceptIntent);
		} catch (Exception e) {
			// If no installer can open the file, the exception message is shown in a toast instead
			// of crashing.
			Toast.makeText(activity, "无法打开安装程序：" + e.getMessage(), 1).show();
		}
	}

	public final Triple resolveUrl(String str) {
		// Relative paths go through the currently picked route
		if (StringsKt.startsWith(str, "/", false)) {
			// Waits up to 8000 ms for a route; if none comes, the method returns null and the
			// caller skips this URL.
			Route routePick = this.app.getRouteState().awaitRoute(8000L);
			if (routePick != null) {
				String host = routePick.decoy;
				String fullUrl = "https://" + (host == null ? routePick.host : host) + str;
				boolean z = false;
				// Every route flavor except SYSTEM_DNS selects the secure client.
				if (routePick.flavor != RouteFlavor.SYSTEM_DNS) {
					z = true;
				}
				return new Triple(fullUrl, routePick.host, Boolean.valueOf(z));
			}
		} else {
			HttpUrl httpUrl = null;
			try {
				httpUrl = HttpUrl.parse(str);
			} catch (IllegalArgumentException ignored) {
			}
			if (httpUrl != null) {
				// Absolute URLs get no Host header, and they use the secure client only when their
				// host is present in BootstrapDns.resolved.
				return new Triple(str, null, Boolean.valueOf(BootstrapDns.resolved.containsKey(httpUrl.host())));
			}
		}
		return null;
	}
}
