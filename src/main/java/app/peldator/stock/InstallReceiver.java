/*
 * Handles package-installer status broadcasts and acts only when the system needs the user to
 * confirm an install. In the foreground it opens the confirmation intent carried by the broadcast.
 * If no activity handles that intent, it opens the cached APK through this app's .updateapk
 * provider instead. In the background it stores the current version code under needs_tap_at in the
 * self_update preferences.
 */
package app.peldator.stock;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.update.IntentExtras;

import java.io.File;

/**
 * 安裝工作的回呼。
 *
 * <p>只處理需要使用者確認（STATUS_PENDING_USER_ACTION）的結果：app 在前景時直接開啟
 * 系統送回的安裝確認畫面；不在前景時把目前版本碼記到 self_update 的 needs_tap_at。
 */
public final class InstallReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context ctx, Intent intent) {
		// A missing status reads as -99, which matches no installer status, so the receiver
		// returns.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -99);
		if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) return;

		Intent confirm = Build.VERSION.SDK_INT >= 33
				? IntentExtras.parcelableIntent(intent)
				//noinspection deprecation
				: intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (confirm == null) return;

		ActivityManager.RunningAppProcessInfo procInfo =
				new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(procInfo);
		// Lower importance values are more prominent, so anything at or below
		// IMPORTANCE_FOREGROUND counts as foreground.
		boolean isForeground =
				procInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		if (isForeground) {
			try {
				// NEW_TASK is needed because a receiver context has no activity task to start
				// into.
				ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			catch (ActivityNotFoundException e) {
				// 找不到確認畫面時，改用自家 provider 提供的 APK 開啟安裝。
				String authority = ctx.getPackageName() + ".updateapk";
				boolean providerAvailable = ctx.getPackageManager()
						.resolveContentProvider(authority, 0) != null;
				File apk = new File(ctx.getCacheDir(), "update.apk");
				// Nothing is launched unless the provider resolves and the cached file exists. Any
				// failure in the launch below is ignored.
				if (providerAvailable && apk.exists()) {
					try {
						Intent share = new Intent(Intent.ACTION_VIEW)
								.setDataAndType(
										Uri.parse("content://" + authority + "/update.apk"),
										"application/vnd.android.package-archive")
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_GRANT_READ_URI_PERMISSION);
						ctx.startActivity(share);
					}
					catch (Exception ignored) {}
				}
			}
		}
		else {
			try {
				SharedPreferences prefs = ctx.getSharedPreferences("self_update", Context.MODE_PRIVATE);
				PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
				// getLongVersionCode exists from API 28; older releases use the int versionCode.
				long code = Build.VERSION.SDK_INT >= 28
						? pi.getLongVersionCode() : pi.versionCode;
				prefs.edit().putLong("needs_tap_at", code).apply();
			}
			catch (PackageManager.NameNotFoundException e) {
				throw sneakyThrow(e);
			}
		}
	}

	/** 不包裝地重新拋出受檢例外。 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave without wrapping. The RuntimeException
		// return type only lets callers write throw.
		throw (T) thrown;
	}
}
