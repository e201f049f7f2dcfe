/*
 * Session settings for a self-update on SDK 31+: the app updates itself with no user action.
 */
package app.update;

import android.content.pm.PackageInstaller;

public final class InstallFlags {
    public static void applyTo(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
