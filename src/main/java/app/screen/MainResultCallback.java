/*
 * Receives activity results for MainActivity in two modes. Mode 0 completes a pending WebView file
 * chooser with the picked or captured URIs. Any other mode answers the pending WebView permission
 * request from a map of runtime permission results. Each mode reads its pending item from the
 * activity and clears it, so a result arriving with nothing pending is dropped.
 */
package app.screen;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import com.talsanor.app.ui.MainActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public final class MainResultCallback implements androidx.activity.result.ActivityResultCallback {
    public final int mode;
    public final MainActivity activity;

    public MainResultCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch(this.mode) {
            // handle camera capture or file picker result
            case 0: {
                androidx.activity.result.ActivityResult pickResult = (androidx.activity.result.ActivityResult) result;
                MainActivity act = this.activity;

                // With no pending file callback, the result is ignored.
                ValueCallback<Uri[]> callback = act.fileCallback;
                if (callback != null) {
                    Uri[] uris = null;
                    Intent data = pickResult.getData();
                    int resultCode = pickResult.getResultCode();

                    // -1 is RESULT_OK. A cancel or any other code leaves uris null, which the
                    // WebView treats as no selection.
                    if (resultCode == -1) {
                        ClipData clip;

                        if (data != null) {
                            clip = data.getClipData();
                        } else {
                            clip = null;
                        }

                        // multi-file selection comes back as a ClipData
                        if (clip == null) {
                            Uri singleUri;
                            if (data != null) {
                                singleUri = data.getData();
                            } else {
                                singleUri = null;
                            }

                            // A single picked file wins. Otherwise the camera output URI stored in
                            // pendingUploadUri is used, and if that is null too, uris stays null.
                            if (singleUri != null) {
                                uris = new Uri[]{data.getData()};
                            } else {
                                Uri photoUri = act.pendingUploadUri;
                                if (photoUri != null) {
                                    uris = new Uri[]{photoUri};
                                }
                            }
                        } else {
                            // unpack the clip data into a URI array
                            ClipData src = data.getClipData();
                            int count = src.getItemCount();
                            // Example: three selected files give count 3 and a three-element array
                            // in clip order.
                            uris = new Uri[count];

                            for (int i = 0; i < count; i++) {
                                src = data.getClipData();
                                Uri item = src.getItemAt(i).getUri();
                                uris[i] = item;
                            }
                        }
                    }

                    // The callback is called once per result. Both fields are cleared afterward so
                    // the next chooser starts fresh.
                    callback.onReceiveValue(uris);
                    act.fileCallback = null;
                    act.pendingUploadUri = null;
                }
                return;
            }
            // grant or deny a WebView permission request based on what was allowed
            default: {
                Map grants = (Map) result;
                MainActivity act = this.activity;
                PermissionRequest permRequest = act.pendingPermissionRequest;
                if (permRequest == null) {
                    return;
                }

                // Cleared before answering so a later result cannot answer the same request again.
                act.pendingPermissionRequest = null;
                String[] requested = permRequest.getResources();
                ArrayList allowed = new ArrayList();

                for (String resource : requested) {
                    // Only audio and video capture can be granted, each only when its matching
                    // Android permission came back true; any other requested resource is dropped.
                    boolean grantAudio = Objects.equals(resource, "android.webkit.resource.AUDIO_CAPTURE")
                            && Objects.equals(grants.get("android.permission.RECORD_AUDIO"), Boolean.TRUE);
                    boolean grantVideo = Objects.equals(resource, "android.webkit.resource.VIDEO_CAPTURE")
                            && Objects.equals(grants.get("android.permission.CAMERA"), Boolean.TRUE);
                    if (grantAudio || grantVideo) {
                        allowed.add(resource);
                    }
                }

                Object permArray = allowed.toArray(new String[0]);
                String[] granted = (String[]) permArray;

                // Example: a request for audio and video with only CAMERA granted yields just
                // VIDEO_CAPTURE. With neither granted, the whole request is denied.
                if (granted.length == 0) {
                    permRequest.deny();
                } else {
                    permRequest.grant(granted);
                }
                return;
            }
        }
    }
}
