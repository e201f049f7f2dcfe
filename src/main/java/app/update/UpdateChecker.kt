/*
 * Downloads a JSON update manifest, reads its version name and code, and asks UpdateUtils whether
 * to install them. If it says yes, a ShowUpdateDialog is posted to the activity's UI thread.
 * Network or parse failures end the check with no dialog.
 */
package app.update

import app.peldator.stock.MainActivity
import h.TaskCallback
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class UpdateChecker(private val activity: MainActivity) : TaskCallback {

    override fun execute() {
        var versionName: String? = null
        var jsonString: String? = null
        
        try {
            val connection = URL("https://vendor.example/Stock.json").openConnection() as HttpURLConnection
            // Each timeout is 8000 ms, so a stalled server can hold execute for several seconds
            // before failing.
            connection.connectTimeout = 8000; connection.readTimeout = 8000
            jsonString = connection.inputStream.bufferedReader().use { reader -> reader.readText() }
        } catch (e: Exception) {
            // A failed update check is silently ignored.
        }

        if (jsonString != null) {
            try {
                val json = JSONObject(jsonString)
                val remoteVersion = json.getString("versionName")
                // getLong throws if versionCode is missing or not numeric, and the catch below
                // turns that into no update.
                val versionCodeValue = json.getLong("versionCode")
                
                if (UpdateUtils.shouldInstallUpdate(activity, versionCodeValue, remoteVersion)) {
                    versionName = remoteVersion
                }
            } catch (e: Exception) {
                // Malformed update metadata is silently ignored.
            }
        }

        if (versionName != null) {
            // runOnUiThread runs the dialog on the UI thread whichever thread calls execute.
            activity.runOnUiThread(ShowUpdateDialog(activity, versionName))
        }
    }
}
