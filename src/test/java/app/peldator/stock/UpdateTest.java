/*
 * Runs the update path against an HTTPS server that serves the files of a temporary folder. It
 * covers the version check on launch, the dialog's download and install, the silent self-update
 * flag, the job scheduled when the activity stops out of view, and the job's own download. Each
 * test writes the files it needs into the folder before launching. The importance set through
 * setImportance decides whether the app counts as in view. UpdateUtils.updateUrl is static state
 * shared across tests, so it is cleared after each one.
 */
package app.peldator.stock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.Process;

import app.update.UpdateUtils;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vendor.UpdateServer;

/** The update path, against the update server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * This is the same address shouldInstallUpdate records for a silent update.
	 */
	static final String APK_URL = "https://vendor.example/Stock.apk";
	@Rule public TemporaryFolder site = new TemporaryFolder();
	final Application app = RuntimeEnvironment.getApplication();
	final byte[] apk = new byte[200_000];
	HttpsServer server;

	@Before public void startServer() throws Exception {
		// A fixed seed gives the same 200000 bytes on every run, and random content makes the
		// byte-for-byte comparison meaningful.
		new Random(7).nextBytes(apk);
		server = UpdateServer.start(site.getRoot().toPath());
	}

	@After public void stopServer() {
		if (server != null) server.stop(0);
		UpdateUtils.updateUrl = null;
	}

	void serve(String name, byte[] body) throws Exception {
		Files.write(new File(site.getRoot(), name).toPath(), body);
	}

	void serveVersion(String json) throws Exception {
		serve("Stock.json", json.getBytes(StandardCharsets.UTF_8));
	}

	MainActivity launch() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the background version check finish, so its dialog, if any, is up before assertions
		// run.
		Workers.finish();
		return a;
	}

	static AlertDialog shownDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog was ever shown or the latest one has been dismissed.
		return d != null && d.isShowing() ? d : null;
	}

	static void setImportance(int importance) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.pid = Process.myPid();
		info.importance = importance;
		// Replaces the process list with one entry for this pid, so the app's own process reports
		// the given importance.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(info));
	}

	void assertDownloadedAndOneSessionCommitted() throws Exception {
		// The cached update.apk must equal the served bytes exactly.
		assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
		PackageInstaller installer = app.getPackageManager().getPackageInstaller();
		List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
		assertEquals(1, sessions.size());
		// the stand-in installer answers through the receiver that commit named
		shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
		Intent status = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(new ComponentName(app, InstallReceiver.class), status.getComponent());
	}

	@Test public void newerVersionOffersUpdate() throws Exception {
		// versionCode 2 exceeds the installed 1, so the dialog appears.
		serveVersion("{\"versionName\":\"1.1\",\"versionCode\":2}");
		launch();
		AlertDialog d = shownDialog();
		assertEquals("台股選股有新版", shadowOf(d).getTitle());
		assertEquals("新版本 1.1，要現在更新嗎？", shadowOf(d).getMessage());
	}

	@Test public void sameVersionMalformedOrNoServerOfferNothing() throws Exception {
		serveVersion("{\"versionName\":\"1.0\",\"versionCode\":1}");
		launch();
		assertNull(shownDialog());
		// Truncated JSON must end like a same version: no dialog and no crash.
		serveVersion("{\"versionName\":\"1.1\",\"versionCode\":");
		launch();
		assertNull(shownDialog());
		serveVersion("{\"versionName\":\"1.1\",\"versionCode\":2}");
		server.stop(0);
		// Set to null so the @After method does not stop the server a second time.
		server = null;
		launch();
		assertNull(shownDialog());
	}

	@Test public void updateButtonDownloadsInstallsAndClosesProgress() throws Exception {
		serveVersion("{\"versionName\":\"1.1\",\"versionCode\":2}");
		serve("Stock.apk", apk);
		launch();
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Workers.finish();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Progress reaches 100 because the response carries a length, so the last chunk completes
		// the percentage.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertDownloadedAndOneSessionCommitted();
	}

	@Test public void failedDownloadClosesProgressAndToasts() throws Exception {
		serveVersion("{\"versionName\":\"1.1\",\"versionCode\":2}");
		launch();
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Workers.finish();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Stock.apk is not served, so the download fails and the toast names the URL that was
		// tried.
		assertEquals("更新失敗：https://updates.example/Stock.apk", ShadowToast.getTextOfLatestToast());
	}

	@Test public void selfUpdateRecordsUrlUnlessTapIsPendingForThisVersion() throws Exception {
		// Install permission and the app being its own installer are the two conditions for a
		// silent update on SDK 31 and up.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), app.getPackageName(), app.getPackageName());
		serveVersion("{\"versionName\":\"1.1\",\"versionCode\":2}");
		launch();
		assertEquals(APK_URL, UpdateUtils.updateUrl);
		assertNull(shownDialog());

		UpdateUtils.updateUrl = null;
		// A recorded tap for version 1, the installed one, blocks the silent route and brings the
		// dialog back.
		app.getSharedPreferences("self_update", Context.MODE_PRIVATE).edit().putLong("needs_tap_at", 1).commit();
		launch();
		assertNull(UpdateUtils.updateUrl);
		assertNotNull(shownDialog());
	}

	JobInfo stopAndWait(ActivityController<MainActivity> c) {
		// Stopping starts the delayed schedule. After 2999 ms there is no job, and one more
		// millisecond shows job 7301, which pins the delay at exactly 3000 ms.
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_999));
		assertNull(app.getSystemService(JobScheduler.class).getPendingJob(7301));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		return app.getSystemService(JobScheduler.class).getPendingJob(7301);
	}

	@Test public void stopOutOfViewSchedulesJobThreeSecondsLater() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		UpdateUtils.updateUrl = APK_URL;
		// Cached importance puts the app out of view.
		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		JobInfo job = stopAndWait(c);
		assertEquals(new ComponentName(app, UpdateJob.class), job.getService());
		assertEquals(APK_URL, job.getExtras().getString("url"));
		// The URL moves into the job's extras and updateUrl is cleared.
		assertNull(UpdateUtils.updateUrl);
	}

	@Test public void stopSchedulesNothingInViewScreenOffUnderForegroundServiceOrOnRecreation() {
		UpdateUtils.updateUrl = APK_URL;
		// Default importance counts as in view, so stopping schedules nothing.
		assertNull(stopAndWait(Robolectric.buildActivity(MainActivity.class).setup()));

		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		// With the screen off (not interactive), nothing is scheduled even out of view.
		assertNull(stopAndWait(Robolectric.buildActivity(MainActivity.class).setup()));
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);

		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName(app, UpdateJob.class);
		service.foreground = true;
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(service));
		// A running foreground UpdateJob service blocks a second schedule.
		assertNull(stopAndWait(Robolectric.buildActivity(MainActivity.class).setup()));
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of());

		// A stop caused by recreation schedules nothing and keeps updateUrl for the new instance.
		Robolectric.buildActivity(MainActivity.class).setup().recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(app.getSystemService(JobScheduler.class).getPendingJob(7301));
		assertEquals(APK_URL, UpdateUtils.updateUrl);
	}

	static JobParameters params(String url) {
		PersistableBundle extras = new PersistableBundle();
		if (url != null) extras.putString("url", url);
		// Builds parameters for job id 7301; a null url leaves the extras empty.
		return new JobParameters(null, null, 7301, extras, null, null, 0, false, false, false, null, null, null);
	}

	@Test public void jobInstallsOutOfViewWithoutReschedule() throws Exception {
		serve("Stock.apk", apk);
		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		UpdateJob job = Robolectric.setupService(UpdateJob.class);
		// Without a url the job has no work and returns false at once.
		assertFalse(job.onStartJob(params(null)));
		assertTrue(job.onStartJob(params(APK_URL)));
		Workers.finish();
		// Out of view, the job finishes without asking for a reschedule.
		assertTrue(shadowOf(job).getIsJobFinished());
		assertFalse(shadowOf(job).getIsRescheduleNeeded());
		assertDownloadedAndOneSessionCommitted();
	}

	@Test public void jobAsksRetryWhileVisibleOrOnFailure() throws Exception {
		serve("Stock.apk", apk);
		UpdateJob visible = Robolectric.setupService(UpdateJob.class);
		assertTrue(visible.onStartJob(params(APK_URL)));
		Workers.finish();
		// In view, the job finishes, asks for a reschedule and opens no install session.
		assertTrue(shadowOf(visible).getIsJobFinished() && shadowOf(visible).getIsRescheduleNeeded());
		assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		UpdateJob failing = Robolectric.setupService(UpdateJob.class);
		// A file missing from the server makes the download fail, which also asks for a
		// reschedule.
		assertTrue(failing.onStartJob(params("https://vendor.example/Missing.apk")));
		Workers.finish();
		assertTrue(shadowOf(failing).getIsJobFinished() && shadowOf(failing).getIsRescheduleNeeded());
	}
}
