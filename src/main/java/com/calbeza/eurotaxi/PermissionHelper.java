/*
 * Checks and requests the runtime permissions in a fixed list (coarse and fine location, phone
 * calls, phone state), and checks the overlay-drawing setting or opens it. Each check asks
 * ContextCompat against the stored context, so the result reflects the moment of the call.
 */
package com.calbeza.eurotaxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper {

    /**
     * A fixed-size list from Arrays.asList, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    List<String> requiredPermissions = Arrays.asList(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE
    );

    Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    public void requestMissingPermissions(Activity activity) {
        String[] missingPermissions = getMissingPermissions();
        // Requests only the permissions that are denied, with request code 537, and the result
        // arrives in the activity's onRequestPermissionsResult. Nothing is requested when every
        // listed permission is granted.
        if (missingPermissions.length > 0)
            ActivityCompat.requestPermissions(activity,
                    missingPermissions, 537);
    }

    public String[] getMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        for (String p : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_DENIED)
                missingPermissions.add(p);
        }
        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, Activity activity) {
        // Requests the single permission with request code 1, without first checking whether it is
        // already granted.
        ActivityCompat.requestPermissions(
                activity,
                new String[] { permission },
                1);
    }

    public boolean canDrawOverlays() {
        // permission always granted before 6.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        // Settings.canDrawOverlays exists only from API 23, which is why the version check comes
        // first.
        return Settings.canDrawOverlays(context);
    }

    void openOverlaySettings() {
        Intent intent = new Intent (Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an activity, for
        // example the application context that PermissionHelperSingleton holds.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
