package name.sydalia.reader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The start: runs MainActivity under Robolectric, playing the Dart UI and the system screens
 * from a script (README says its lines). Not part of the plain test run:
 * mvn -q test -Dtest=Start -Dreader.script=<file> -Dreader.storage=<folder>
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val storage = File(System.getProperty("reader.storage") ?: error("set -Dreader.storage")).absoluteFile
    private var controller: ActivityController<MainActivity>? = null
    private lateinit var dart: DartSide
    private var waiting = 0

    @Test
    fun run() {
        val script = File(System.getProperty("reader.script") ?: error("set -Dreader.script"))
        DartSide.setupProviders()
        for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "open" -> open(words[1], words[2])
                "pick" -> answer(Activity.RESULT_OK, Intent().setData(DartSide.treeUri(words[1])))
                "cancel" -> answer(Activity.RESULT_CANCELED, null)
                "settings" -> {
                    DartSide.setAllFilesAccess(words[1] == "granted")
                    answer(Activity.RESULT_CANCELED, null)
                }
                else -> call(words)
            }
        }
        DartSide.waitFor("the last replies") { waiting == 0 }
        printStarted()
    }

    private fun activity(intent: Intent? = null): MainActivity {
        if (controller == null) {
            controller = DartSide.launch(intent, storage)
            dart = DartSide(controller!!.get())
        } else if (intent != null) {
            controller!!.newIntent(intent)
        }
        return controller!!.get()
    }

    /** `open view|send <path under storage>`: another app hands over the file as a content uri. */
    private fun open(action: String, path: String) {
        val uri = DartSide.documentUri(path)
        val intent = if (action == "send") {
            Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }
        val told = if (controller == null) 0 else dart.notices.size
        activity(intent)
        // The copy runs on a worker thread; a notice sent before Dart listens is dropped.
        val deadline = System.currentTimeMillis() + 3000
        DartSide.waitFor("the copy") { dart.notices.size > told || System.currentTimeMillis() > deadline }
        dart.notices.drop(told).forEach { println("dart <- $it") }
    }

    /**
     * `<channel> <method> [key=value ...] [&]`, {cache} in a value standing for the app's cache
     * folder: waits for the reply unless the line ends with &
     * or the call opened a screen, whose answer comes with a later line.
     */
    private fun call(words: List<String>) {
        val background = words.last() == "&"
        val cache = activity().cacheDir.path
        val arguments = words.drop(2).filter { it != "&" }
            .associate { it.substringBefore('=') to it.substringAfter('=').replace("{cache}", cache) }
        waiting++
        dart.send(words[0], words[1], arguments.ifEmpty { null }) {
            waiting--
            println("${words[1]} -> " + (if (it.notImplemented) "notImplemented" else it.errorCode?.let { code -> "error $code: ${it.errorMessage}" } ?: it.value))
        }
        if (background) {
            Thread.sleep(200)
            return
        }
        DartSide.waitFor("a reply") { waiting == 0 || shadowOf(activity()).peekNextStartedActivityForResult() != null }
        printStarted()
    }

    private fun answer(resultCode: Int, data: Intent?) {
        val screen = shadowOf(activity()).nextStartedActivityForResult ?: return println("no screen is open")
        shadowOf(activity()).callOnActivityResult(screen.requestCode, resultCode, data)
        DartSide.waitFor("a reply") { waiting == 0 }
    }

    /** Prints the activities the app started: screens by action, shares with what they carry. */
    private fun printStarted() {
        val app = shadowOf(activity())
        while (true) {
            val intent = app.nextStartedActivity ?: return
            if (intent.action != Intent.ACTION_SEND) {
                println("screen ${intent.action} ${intent.data ?: ""}")
                continue
            }
            val stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            val bytes = stream?.let { activity().contentResolver.openInputStream(it)!!.use { s -> s.readBytes().size } }
            val extras = intent.extras!!.keySet().sorted().associateWith { intent.extras!!.get(it) }
            println("share to ${intent.component?.flattenToShortString() ?: intent.`package`} type=${intent.type} extras=$extras bytes=$bytes")
        }
    }
}
