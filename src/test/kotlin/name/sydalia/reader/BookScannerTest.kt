package name.sydalia.reader

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import name.sydalia.reader.DartSide.Companion.SCANNER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookScannerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide
    private val booksKey = DartSide.treeUri("Books").toString()

    @Before
    fun launch() {
        val root = folder.newFolder("storage")
        for (path in listOf("Books/a.epub", "Books/notes.txt", "Books/Novels/b.PDF", "Books/Novels/SciFi/c.epub",
            "Books/.hidden/h.epub", "Android/data/x.pdf", "Download/d.pdf", "top.epub")) {
            File(root, path).apply { parentFile!!.mkdirs() }.writeText("book $path")
        }
        DartSide.setupProviders()
        activity = DartSide.launch(root = root).get()
        dart = DartSide(activity)
    }

    /** Answers the screen that the app started for a result; returns that screen's intent. */
    private fun answer(resultCode: Int, data: Intent? = null): Intent {
        val screen = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).callOnActivityResult(screen.requestCode, resultCode, data)
        return screen.intent
    }

    private fun pick(folder: String?): Reply {
        var reply: Reply? = null
        dart.send(SCANNER, "pickFolder", null) { reply = it }
        assertEquals("BUSY", dart.call(SCANNER, "pickFolder").errorCode)
        val picker = if (folder == null) answer(Activity.RESULT_CANCELED) else answer(Activity.RESULT_OK, Intent().setData(DartSide.treeUri(folder)))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        return reply!!
    }

    @Test
    fun pickFolderAnswersNameAndKeyAndLastFolderKeepsIt() {
        assertNull(dart.call(SCANNER, "lastFolder").value)
        val picked = mapOf("name" to "Books", "key" to booksKey)
        assertEquals(picked, pick("Books").value)
        assertEquals(picked, dart.call(SCANNER, "lastFolder").value)
    }

    @Test
    fun cancelledPickerGivesNullAndLastFolderNeedsTheKeptGrant() {
        assertNull(pick(null).value)
        pick("Books/Novels")
        activity.contentResolver.releasePersistableUriPermission(DartSide.treeUri("Books/Novels"), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertNull(dart.call(SCANNER, "lastFolder").value)
    }

    @Test
    fun scanFolderWalksTheTreeForBooksWithTheirDir() {
        pick("Books")
        @Suppress("UNCHECKED_CAST")
        val books = dart.call(SCANNER, "scanFolder", mapOf("key" to booksKey)).value as List<Map<String, Any?>>
        assertEquals(
            listOf("a.epub" to "Books", "h.epub" to "Books/.hidden", "b.PDF" to "Books/Novels", "c.epub" to "Books/Novels/SciFi"),
            books.map { it["name"] to it["dir"] },
        )
        assertEquals("book Books/a.epub".length.toLong(), books[0]["size"])
        assertEquals(DartSide.treeUri("Books").buildUpon().appendPath("document").appendPath("primary:Books/a.epub").toString(), books[0]["uri"])
        assertEquals("INVALID_KEY", dart.call(SCANNER, "scanFolder", mapOf("key" to "")).errorCode)
    }

    @Test
    fun copyToCacheCopiesAScannedBook() {
        val uri = DartSide.treeUri("Books").buildUpon().appendPath("document").appendPath("primary:Books/Novels/b.PDF").toString()
        val copy = File(dart.call(SCANNER, "copyToCache", mapOf("uri" to uri)).value as String)
        assertEquals(File(activity.cacheDir, "scan"), copy.parentFile)
        assertTrue(copy.name, copy.name.matches(Regex("\\d+-b\\.PDF")))
        assertEquals("book Books/Novels/b.PDF", copy.readText())
        assertEquals("INVALID_URI", dart.call(SCANNER, "copyToCache", mapOf("uri" to " ")).errorCode)
        assertEquals("COPY_FAILED", dart.call(SCANNER, "copyToCache", mapOf("uri" to DartSide.documentUri("Books/none.epub").toString())).errorCode)
    }

    @Test
    fun requestFullScanPermissionAnswersWhatTheSettingsScreenLeft() {
        assertEquals(false, dart.call(SCANNER, "hasFullScanPermission").value)
        var reply: Reply? = null
        dart.send(SCANNER, "requestFullScanPermission", null) { reply = it }
        assertEquals("BUSY", dart.call(SCANNER, "requestFullScanPermission").errorCode)
        DartSide.setAllFilesAccess(true)
        val screen = answer(Activity.RESULT_CANCELED)
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.action)
        assertEquals("package:name.sydalia.reader", screen.dataString)
        assertEquals(true, reply!!.value)
        assertEquals(true, dart.call(SCANNER, "hasFullScanPermission").value)
    }

    @Test
    fun scanAllStorageNeedsPermissionSkipsAndroidAndDotFoldersAndSortsByName() {
        assertEquals("NO_PERMISSION", dart.call(SCANNER, "scanAllStorage").errorCode)
        DartSide.setAllFilesAccess(true)
        @Suppress("UNCHECKED_CAST")
        val books = dart.call(SCANNER, "scanAllStorage").value as List<Map<String, Any?>>
        assertEquals(
            listOf("a.epub" to "Books", "b.PDF" to "Books/Novels", "c.epub" to "Books/Novels/SciFi", "d.pdf" to "Download", "top.epub" to ""),
            books.map { it["name"] to it["dir"] },
        )
    }

    @Test
    fun cancelScanMakesTheRunningScanAnswerCancelled() {
        DartSide.setAllFilesAccess(true)
        shadowOf(Looper.getMainLooper()).idle()
        var scan: Reply? = null
        dart.send(SCANNER, "scanAllStorage", null) { scan = it }
        // Cancels before the main looper runs the reply that the scan posted.
        val deadline = System.currentTimeMillis() + 20_000
        while (shadowOf(Looper.getMainLooper()).isIdle) {
            check(System.currentTimeMillis() < deadline) { "the scan never replied" }
            Thread.sleep(5)
        }
        assertNull(dart.call(SCANNER, "cancelScan").value)
        assertEquals("CANCELLED", scan!!.errorCode)
    }
}
