/*
 * Builds the snackbar text from the no_access string and the permission group's label, which is
 * resolved through PackageManager only when the snackbar is shown. The snackbar's action opens the
 * system's application details screen for this package.
 */
package dssl.client.common.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;

import com.google.android.material.snackbar.Snackbar;

import dssl.client.R;

/**
 * When the permission is denied for good, shows a snackbar naming the permission group, with a
 * button to the app's settings where it can still be granted.
 */
public abstract class SettingsSnackbarPermissionListener extends SimplePermissionListener {

    private final ViewGroup container;
    private final String permissionGroup;

    public SettingsSnackbarPermissionListener(ViewGroup container, String permissionGroup) {
        this.container = container;
        this.permissionGroup = permissionGroup;
    }

    @Override
    public void onPermissionPermanentlyDenied(String name) {
        final Context context = container.getContext();
        // The text is the no_access string, a colon and the group label, all read through the
        // container's context.
        String message = context.getString(R.string.no_access) + ": " + getGroupLabel(context);

        Snackbar.make(container, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, v -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.getPackageName(), null));
                    // The context comes from the container and need not be an Activity, and
                    // starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .show();
    }

    private CharSequence getGroupLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPermissionGroupInfo(permissionGroup, 0).loadLabel(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            // A group name that the system does not know is shown as it is, so the snackbar still
            // appears.
            return permissionGroup;
        }
    }
}
