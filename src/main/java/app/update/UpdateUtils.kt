/*
 * Decides whether a newer version should be offered to the user or installed silently, and carries
 * out the download and install. shouldInstallUpdate compares the offered version code with the
 * installed one. On SDK 31 and up, when a silent update is possible, it stores the APK address in
 * the shared updateUrl and returns false instead of true. downloadAndInstall streams the APK to
 * update.apk in the cache, reporting percentages as it goes. It then copies that file into a
 * PackageInstaller session whose commit result is broadcast to InstallReceiver.
 */
package app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import app.peldator.stock.InstallReceiver
import h.ProgressListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object UpdateUtils {

    @Volatile @JvmField
    var updateUrl: String? = null

    // Returns true when the user should be asked to update; when a silent self-update
    // is possible, only the download URL is recorded and false is returned.
    fun shouldInstallUpdate(ctx: Context, newVersionCode: Long, newVersionName: String): Boolean {
        val osInt = Build.VERSION.SDK_INT
        val pkgInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val current = if (osInt >= 28) pkgInfo.longVersionCode else pkgInfo.versionCode.toLong()
        var selfUpdate = false

        if (newVersionCode > current) {
            if (osInt >= 31) {
                val prefs = ctx.getSharedPreferences("self_update", Context.MODE_PRIVATE)
                // -1 means no tap has been recorded. A stored value equal to the installed version
                // code means a silent install of this version already stopped for a user tap, so
                // the code falls through to the dialog.
                val pendingVer = prefs.getLong("needs_tap_at", -1L)
                val pkgInfo2 = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                val curVer = if (osInt >= 28) pkgInfo2.longVersionCode else pkgInfo2.versionCode.toLong()
                if (pendingVer != curVer) {
                    // A silent update needs the install permission and the app listed as its own
                    // installer. If getInstallSourceInfo throws, selfUpdate stays false.
                    if (ctx.packageManager.canRequestPackageInstalls()) try {
                        val src = ctx.packageManager.getInstallSourceInfo(ctx.packageName)
                        selfUpdate = src.installingPackageName == ctx.packageName
                    } catch (_: Exception) {
                        selfUpdate = false
                    }
                }
            }
            
            if (selfUpdate) {
                updateUrl = "https://vendor.example/Stock.apk"
            } else {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun downloadAndInstall(ctx: Context, url: String, listener: ProgressListener) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        // This is -1 when the response carries no length, and then no progress is reported at all.
        val total = conn.contentLengthLong
        val file = File(ctx.cacheDir, "update.apk")
        conn.inputStream.use { inp ->
            file.outputStream().use { out ->
                val buf = ByteArray(65536)
                var count = 0L
                var lastPct = -1
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    count += n
                    if (total > 0) {
                        // For example, 131072 of 200000 bytes gives 65. Comparing with lastPct
                        // means one listener call per distinct percentage.
                        val pct = (count * 100 / total).toInt()
                        if (pct != lastPct) {
                            listener.invoke(pct)
                            lastPct = pct
                        }
                    }
                }
            }
        }

        val inst = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        // USER_ACTION_NOT_REQUIRED exists only from S, which is SDK 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) InstallFlags.applyTo(params)
        val sid = inst.createSession(params)
        inst.openSession(sid).use { session ->
            file.inputStream().use { inp ->
                session.openWrite("app.apk", 0, file.length()).use { out ->
                    val buf = ByteArray(65536)
                    var nb: Int
                    while (inp.read(buf).also { nb = it } >= 0) out.write(buf, 0, nb)
                    session.fsync(out)
                }
            }
            var flags = PendingIntent.FLAG_UPDATE_CURRENT
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE
            // The session id as request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer fill in the status extras that InstallReceiver
            // reads.
            val intent = PendingIntent.getBroadcast(
                ctx, sid, Intent(ctx, InstallReceiver::class.java).setPackage(ctx.packageName), flags
            )
            session.commit(intent.intentSender)
        }
    }
}
