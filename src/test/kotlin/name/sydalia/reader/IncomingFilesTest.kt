package name.sydalia.reader

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import java.io.File
import name.sydalia.reader.DartSide.Companion.INCOMING
import name.sydalia.reader.DartSide.Companion.SCANNER
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingFilesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var root: File
    private val png = byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    @Before
    fun storage() {
        root = folder.newFolder("storage")
        File(root, "Download").mkdirs()
        File(root, "Download/book.pdf").writeText("pdf bytes")
        DartSide.setupProviders()
    }

    private fun takePending(dart: DartSide) = dart.call(INCOMING, "takePending").value as List<*>

    @Test
    fun viewAtLaunchAndSendLaterAreCopiedQueuedAndTakenOnce() {
        val controller = DartSide.launch(Intent(Intent.ACTION_VIEW, DartSide.documentUri("Download/book.pdf")), root)
        val dart = DartSide(controller.get())
        var taken = emptyList<Any?>()
        DartSide.waitFor("the viewed copy") { taken = takePending(dart); taken.isNotEmpty() }
        val incoming = File(controller.get().cacheDir, "incoming")
        assertEquals(listOf(File(incoming, "book.pdf").path), taken)

        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, DartSide.documentUri("Download/book.pdf")))
        DartSide.waitFor("onFilesReady") { "onFilesReady" in dart.notices }
        DartSide.waitFor("the sent copy") { taken = takePending(dart); taken.isNotEmpty() }
        // The name is taken already, so the copy gets a millisecond prefix.
        val sent = File(taken.single() as String)
        assertEquals(incoming, sent.parentFile)
        assertTrue(sent.name, sent.name.matches(Regex("\\d+-book\\.pdf")))
        assertEquals("pdf bytes", sent.readText())
        assertEquals(emptyList<Any>(), takePending(dart))
    }

    /** Calls a share method on a PNG in the cache and returns the intent it started. */
    private fun share(method: String, vararg arguments: Pair<String, String>): Intent {
        val activity = DartSide.launch(root = root).get()
        val image = File(activity.cacheDir, "quote.png").apply { writeBytes(png) }
        assertEquals(true, DartSide(activity).call(INCOMING, method, mapOf("filePath" to image.path, *arguments)).value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/png", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://name.sydalia.reader.fileprovider/cache/quote.png", stream.toString())
        assertArrayEquals(png, activity.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
        return intent
    }

    @Test
    fun shareToMomentsStartsTheTimelineScreenWithTheDescription() {
        val intent = share("shareToMoments", "description" to "a quote")
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), intent.component)
        assertEquals("a quote", intent.getStringExtra("Kdescription"))
    }

    @Test
    fun shareToWeChatStartsTheChatShareScreen() {
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), share("shareToWeChat").component)
    }

    @Test
    fun shareToXiaohongshuIsRestrictedToItsPackage() {
        val intent = share("shareToXiaohongshu")
        assertEquals("com.xingin.xhs", intent.`package`)
        assertEquals(null, intent.component)
    }

    @Test
    fun saveToGalleryKeepsTheImageUnderPictures() {
        val activity = DartSide.launch(root = root).get()
        val image = File(activity.cacheDir, "quote.png").apply { writeBytes(png) }
        assertEquals(true, DartSide(activity).call(INCOMING, "saveToGallery", mapOf("filePath" to image.path)).value)
        val saved = File(root, "Pictures/ShuDongDong").listFiles()!!.single()
        assertTrue(saved.name, saved.name.matches(Regex("shudongdong_\\d+\\.png")))
        assertArrayEquals(png, saved.readBytes())
    }

    @Test
    fun blankPathsMissingFilesAndFilesOutsideTheProviderGiveErrorsOrFalse() {
        val dart = DartSide(DartSide.launch(root = root).get())
        for (method in listOf("shareToMoments", "shareToWeChat", "shareToXiaohongshu", "saveToGallery")) {
            assertEquals(method, "INVALID_PATH", dart.call(INCOMING, method, mapOf("filePath" to " ")).errorCode)
        }
        for (method in listOf("shareToMoments", "shareToWeChat", "saveToGallery")) {
            assertEquals(method, false, dart.call(INCOMING, method, mapOf("filePath" to File(root, "none.png").path)).value)
        }
        // The FileProvider serves only the app's cache and files folders.
        for (method in listOf("shareToMoments", "shareToWeChat")) {
            assertEquals(method, false, dart.call(INCOMING, method, mapOf("filePath" to File(root, "Download/book.pdf").path)).value)
        }
    }

    @Test
    fun unknownMethodsAreNotImplementedOnBothChannels() {
        val dart = DartSide(DartSide.launch(root = root).get())
        assertTrue(dart.call(INCOMING, "openBook").notImplemented)
        assertTrue(dart.call(SCANNER, "scanEverything").notImplemented)
    }
}
