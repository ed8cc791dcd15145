package name.sydalia.reader

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchedActivityAnswersBothChannels() {
        val activity = DartSide.launch().get()
        val dart = DartSide(activity)
        assertEquals(emptyList<String>(), dart.call(DartSide.INCOMING, "takePending").value)
        assertEquals(false, dart.call(DartSide.SCANNER, "hasFullScanPermission").value)
    }
}
