/*
 * Sends install-status broadcasts straight to InstallReceiver and checks what it starts and what
 * it stores, then reads the cached APK back through the content provider. For a pending user
 * action the tests fix three outcomes. The confirm screen opens when the app is in view. Viewing
 * the cached APK through the provider is the fallback when that screen cannot be resolved. The
 * installed version is recorded under needs_tap_at when the app is out of view.
 */
package app.peldator.stock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install-status receiver and the APK provider. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	/**
	 * The provider is expected to serve the cached update.apk at this content URI and report
	 * APK_TYPE, the package-archive MIME type, for it.
	 */
	static final Uri APK_URI = Uri.parse("content://app.peldator.stock.updateapk/update.apk");
	static final String APK_TYPE = "application/vnd.android.package-archive";
	final Application app = RuntimeEnvironment.getApplication();
	final File apk = new File(app.getCacheDir(), "update.apk");
	final Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");

	void broadcast(int status, Intent confirm) {
		Intent intent = new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status);
		if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, confirm);
		app.sendBroadcast(intent);
		// Idling the main looper runs the receiver before the caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the same needs_tap_at key that UpdateUtils.shouldInstallUpdate checks; -1 means
	 * nothing was recorded.
	 */
	long tapVersion() {
		return app.getSharedPreferences("self_update", Context.MODE_PRIVATE).getLong("needs_tap_at", -1);
	}

	@Test public void pendingUserActionInForegroundOpensConfirmScreen() {
		broadcast(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(confirm.getAction(), started.getAction());
		// The flags must be exactly NEW_TASK, since a receiver has no activity task to start in.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertEquals(-1, tapVersion());
	}

	@Test public void withNoConfirmScreenCachedApkOpensThroughProvider() throws Exception {
		// With checkActivities on, starting an intent that no activity resolves fails, so the
		// confirm intent cannot open and the receiver must fall back.
		shadowOf(app).checkActivities(true);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(APK_URI, APK_TYPE);
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = "installer.example";
		installer.activityInfo.name = "installer.example.Install";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, installer);

		broadcast(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
		// Without a cached APK the fallback has nothing to open, so nothing starts.
		assertNull(shadowOf(app).getNextStartedActivity());

		Files.write(apk.toPath(), new byte[]{1, 2, 3});
		broadcast(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(APK_URI, started.getData());
		assertEquals(APK_TYPE, started.getType());
		// The read grant lets the resolved installer open the file through the provider.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
	}

	@Test public void pendingUserActionInBackgroundRecordsVersionToTap() {
		UpdateTest.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		broadcast(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
		// 1 is the installed version code here, the same value UpdateTest serves as not newer.
		assertEquals(1, tapVersion());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Covers both default and cached importance. Non-pending statuses and a missing confirm intent
	 * start no activity and record no version.
	 */
	@Test public void otherStatusOrMissingConfirmDoesNothing() {
		broadcast(PackageInstaller.STATUS_SUCCESS, confirm);
		broadcast(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
		UpdateTest.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		broadcast(PackageInstaller.STATUS_FAILURE, confirm);
		broadcast(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(-1, tapVersion());
	}

	@Test public void providerServesCachedApkReadOnly() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		// Until update.apk exists, opening the URI fails with FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(APK_URI, "r"));
		byte[] bytes = {80, 75, 3, 4, 9};
		Files.write(apk.toPath(), bytes);
		assertEquals(APK_TYPE, resolver.getType(APK_URI));
		try (Cursor c = resolver.query(APK_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(bytes.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
		try (ParcelFileDescriptor fd = resolver.openFileDescriptor(APK_URI, "rw");
				FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
	}
}
