package tech.pelmevex.matrixxchat

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import tech.pelmevex.matrixxchat.system.SingleProcessBoundary

/**
 * Application entry point. Hosts the Hilt component tree.
 */
@HiltAndroidApp(Application::class)
public class MatrixXApplication : Hilt_MatrixXApplication() {
    /**
     * The process check runs right after super.onCreate, before any other application setup.
     */
    override fun onCreate() {
        super.onCreate()
        // Guard against the application running in more than one process.
        SingleProcessBoundary.enforce(this)
    }
}
