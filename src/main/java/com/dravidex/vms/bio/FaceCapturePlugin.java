/*
 * Exposes a Capacitor method, capture. It first checks camera permission and asks for it if
 * needed, then launches FaceCaptureActivity with the requested steps and title. The call is
 * resolved with the activity's JSON plus cancelled false, or with cancelled true when no result
 * comes back.
 */
package com.dravidex.vms.bio;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/** Opens the face capture screen and returns its result. */
@CapacitorPlugin(name = "FaceCapture", permissions = {
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
})
public class FaceCapturePlugin extends Plugin {

    private static final String CAP = "camera";

    @PluginMethod
    public void capture(PluginCall call) {
        // Without the grant, the call is kept, and permCb continues it once the user answers.
        if (getPermissionState(CAP) != PermissionState.GRANTED) {
            requestPermissionForAlias(CAP, call, "permCb");
            return;
        }
        start(call);
    }

    @PermissionCallback
    private void permCb(PluginCall call) {
        if (getPermissionState(CAP) == PermissionState.GRANTED) {
            start(call);
        } else {
            // A denial rejects the call with code PERMISSION_DENIED rather than resolving it as
            // cancelled.
            call.reject("Camera permission was not granted", "PERMISSION_DENIED");
        }
    }

    private void start(PluginCall call) {
        Intent intent = new Intent(getContext(), FaceCaptureActivity.class);
        String steps;
        try {
            // steps are joined with commas, the form FaceCaptureActivity splits; an absent, empty
            // or unreadable array falls back to a blink followed by a left turn.
            JSONArray arr = call.getArray("steps");
            if (arr != null && arr.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < arr.length(); i++) {
                    if (i > 0) sb.append(',');
                    sb.append(arr.getString(i));
                }
                steps = sb.toString();
            } else {
                steps = "blink,turn_left";
            }
        } catch (Exception e) {
            steps = "blink,turn_left";
        }
        intent.putExtra("steps", steps);
        intent.putExtra("title", call.getString("title", "Face enrolment"));
        // "result" names the @ActivityCallback method that receives the outcome.
        startActivityForResult(call, intent, "result");
    }

    @ActivityCallback
    private void result(PluginCall call, ActivityResult res) {
        // With no call there is nothing to resolve.
        if (call == null) return;
        Intent data = res.getData();
        // A non-OK result or missing data resolves as cancelled rather than as an error, so the
        // Cancel button does not count as a failure.
        if (res.getResultCode() != Activity.RESULT_OK || data == null) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            call.resolve(cancelled);
            return;
        }
        try {
            // The activity's JSON becomes the response; unparsable JSON rejects the call instead.
            JSONObject json = new JSONObject(data.getStringExtra("result"));
            JSObject out = JSObject.fromJSONObject(json);
            out.put("cancelled", false);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Face capture failed", e);
        }
    }
}
