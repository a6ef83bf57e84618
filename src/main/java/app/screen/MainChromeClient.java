/*
 * Answers the WebView's requests for media capture and file upload on behalf of the main activity.
 * onPermissionRequest maps the page's requested resources to the audio and camera permissions. It
 * then grants the request at once, denies it, or parks it in the activity's
 * pendingPermissionRequest and launches the activity's permission launcher. onShowFileChooser
 * stores the page's callback in the activity's fileCallback and prepares a photo file whose
 * content URI goes into pendingUploadUri. It then launches a chooser through filePickerLauncher,
 * leaving both fields for the activity to use when the picker returns.
 */
package app.screen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.talsanor.app.ui.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class MainChromeClient extends WebChromeClient {
	/**
	 * Supplies the launchers and holds the pending request, callback and photo URI that the two
	 * handlers fill in.
	 */
	public final MainActivity activity;

	public MainChromeClient(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override // android.webkit.WebChromeClient
	public final void onPermissionRequest(final PermissionRequest request) {
		Intrinsics.checkNotNullParameter(request, "request");
		ArrayList<String> permissions = new ArrayList<>();
		String[] resources = request.getResources();
		Intrinsics.checkNotNullParameter(resources, "array");
		// Map the requested web resources to the Android permissions they need
		for (String resource : resources) {
			if (Intrinsics.areEqual(resource, PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
				permissions.add("android.permission.RECORD_AUDIO");
			} else if (Intrinsics.areEqual(resource, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
				permissions.add("android.permission.CAMERA");
			}
		}
		// A request that names neither audio nor video capture maps to no permission, so it is
		// denied outright rather than granted blindly.
		if (permissions.isEmpty()) {
			request.deny();
			return;
		}
		MainActivity mainActivity = this.activity;
		// One missing permission is enough to ask for the whole list again, including ones already
		// held; for example, audio plus video with only the camera granted launches a request for
		// both.
		for (String permission : permissions) {
			if (mainActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				// Ask the user first; the request is answered once the result arrives
				mainActivity.pendingPermissionRequest = request;
				String[] array = permissions.toArray(new String[0]);
				mainActivity.permissionLauncher.launch(array);
				return;
			}
		}
		// The full original resource list is granted, not just the mapped ones, so unmapped
		// resources in a mixed request are granted along with audio or video.
		request.grant(request.getResources());
	}

	@Override // android.webkit.WebChromeClient
	public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> fileCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		Intrinsics.checkNotNullParameter(webView, "view");
		Intrinsics.checkNotNullParameter(fileCallback, "callback");
		Intrinsics.checkNotNullParameter(fileChooserParams, "params");
		MainActivity mainActivity = this.activity;
		// A chooser that is still waiting is answered with null, so that earlier page call ends as
		// cancelled before its callback is replaced.
		ValueCallback<Uri[]> valueCallback = mainActivity.fileCallback;
		if (valueCallback != null) {
			valueCallback.onReceiveValue(null);
		}
		mainActivity.fileCallback = fileCallback;
		Intent chooser = Intent.createChooser(fileChooserParams.createIntent(), "\u9009\u62E9\u56FE\u7247");
		try {
			// The timestamp only has one-second resolution; createTempFile adds its own random
			// part, so two photos started in the same second still get distinct files.
			String prefix = "STARDREAM_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			File picturesDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// getExternalFilesDir returns null when external storage is unavailable, so the app
			// cache directory is used instead.
			File photoFile = File.createTempFile(prefix, ".jpg", picturesDir == null ? mainActivity.getCacheDir() : picturesDir);
			// The authority must match a FileProvider configured for package name plus
			// ".fileprovider", otherwise getUriForFile throws and the camera option is dropped
			// below.
			mainActivity.pendingUploadUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", photoFile);
			// Offer taking a new photo next to picking an existing file
			chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", mainActivity.pendingUploadUri)});
		} catch (Exception e) {
			// The chooser is still launched, just without the camera entry, and a null URI records
			// that no photo file was prepared.
			mainActivity.pendingUploadUri = null;
		}
		try {
			mainActivity.filePickerLauncher.launch(chooser);
			return true;
		} catch (Exception e) {
			// Returning false tells the WebView no chooser was shown; clearing the field avoids
			// keeping a callback that no result will ever reach.
			mainActivity.fileCallback = null;
			return false;
		}
	}
}
