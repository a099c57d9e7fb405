/*
 * Checks the single-process guard two ways. Robolectric creating MatrixXApplication shows that its
 * onCreate guard accepts the default process. Direct calls to requireDefaultProcess show that a
 * name with a ":remote" suffix and a null process name both throw IllegalStateException.
 */
package tech.pelmevex.matrixxchat.system

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertThrows
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.pelmevex.matrixxchat.MatrixXApplication

@RunWith(RobolectricTestRunner::class)
class SingleProcessBoundaryTest {
    @Test
    fun applicationStartsInItsDefaultProcessAndOtherProcessesAreRejected() {
        // Robolectric created the application, whose onCreate ran the guard without throwing.
        assertEquals(MatrixXApplication::class.java, ApplicationProvider.getApplicationContext<android.app.Application>().javaClass)
        assertThrows(IllegalStateException::class.java) {
            SingleProcessBoundary.requireDefaultProcess("tech.pelmevex.matrixxchat", "tech.pelmevex.matrixxchat:remote")
        }
        assertThrows(IllegalStateException::class.java) {
            // An unknown (null) process name is refused the same way as another process.
            SingleProcessBoundary.requireDefaultProcess("tech.pelmevex.matrixxchat", null)
        }
    }
}
