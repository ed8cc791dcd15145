package name.sydalia.reader

import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.android.externalstorage.ExternalStorageProvider
import com.android.providers.media.MediaProvider
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment

/** A reply envelope: a one-item list on success, [code, message, details] on error, null when not implemented. */
class Reply(private val envelope: Any?) {
    val notImplemented get() = envelope == null
    val value get() = (envelope as List<*>).takeIf { it.size == 1 }?.get(0)
    val errorCode get() = (envelope as List<*>).takeIf { it.size == 3 }?.get(0)
    val errorMessage get() = (envelope as List<*>).takeIf { it.size == 3 }?.get(1)
    override fun toString() = if (envelope == null) "notImplemented" else envelope.toString()
}

/** Plays the Dart UI on the stand-in messenger of a launched MainActivity. */
class DartSide(activity: MainActivity) {
    private val executor = activity.flutterEngine!!.dartExecutor
    /** Methods that the app invoked on the incoming-files channel, in order. */
    val notices = mutableListOf<String>()

    init {
        executor.setDartListener(INCOMING) { message, _ -> notices.add((message as MethodCall).method) }
    }

    /** Sends a call as Dart does; onReply runs on the main looper when the reply comes back. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>?, onReply: (Reply) -> Unit) {
        executor.sendFromDart(channel, MethodCall(method, arguments)) { onReply(Reply(it)) }
    }

    /** Calls a method and runs the main looper until its reply arrives. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        var reply: Reply? = null
        send(channel, method, arguments) { reply = it }
        waitFor("a reply to $method") { reply != null }
        return reply!!
    }

    companion object {
        const val INCOMING = "reader/incoming_files"
        const val SCANNER = "reader/book_scanner"

        /**
         * Launches MainActivity as the system does, on a device whose primary external storage
         * is root (a fresh temporary folder when none is given) and all-files access is not
         * yet granted.
         */
        fun launch(intent: Intent? = null, root: File? = null): ActivityController<MainActivity> {
            ShadowEnvironment.addExternalDir("primary")
            if (root != null) ShadowEnvironment.setExternalStorageDirectory(root.toPath())
            setAllFilesAccess(false)
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }

        /** Registers the host's providers that Robolectric lacks (stubs/). */
        fun setupProviders() {
            Robolectric.setupContentProvider(ExternalStorageProvider::class.java, ExternalStorageProvider.AUTHORITY)
            Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        }

        /** The document uri of a file under the external storage root, as another app hands it over. */
        fun documentUri(path: String): Uri =
            DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider.documentIdOf(path))

        /** The tree uri that the folder picker answers for a folder under the external storage root. */
        fun treeUri(path: String): Uri =
            DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider.documentIdOf(path))

        /** What the user leaves switched in the all-files access settings screen. */
        fun setAllFilesAccess(granted: Boolean) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.applicationInfo.uid,
                app.packageName,
                if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_DEFAULT,
            )
        }

        fun waitFor(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 20_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
                Thread.sleep(5)
            }
        }
    }
}
