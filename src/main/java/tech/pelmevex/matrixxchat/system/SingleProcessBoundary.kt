/*
 * Stops startup unless the code runs in the app's default process, whose name equals the package
 * name. enforce resolves the current process name and passes it to requireDefaultProcess, which
 * throws IllegalStateException on any mismatch.
 */
package tech.pelmevex.matrixxchat.system

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import java.io.FileInputStream

public object SingleProcessBoundary {
    public fun enforce(context: Context) {
        val packageName = context.packageName
        requireDefaultProcess(
            expectedPackageName = packageName,
            actualProcessName = currentProcessName(context),
        )
    }

    internal fun requireDefaultProcess(expectedPackageName: String, actualProcessName: String?) {
        require(expectedPackageName.isNotBlank()) { "Expected package name must not be blank" }
        // A null name from currentProcessName fails here too, and the message shows <unresolved>
        // in its place.
        check(actualProcessName == expectedPackageName) {
            "Matrix X single-process boundary rejected process " +
                "${actualProcessName.orEmpty().ifBlank { "<unresolved>" }}; expected $expectedPackageName"
        }
    }

    /**
     * Tries three sources in order and returns the first trimmed, non-empty name:
     * Application.getProcessName on API 28 and up, then the running-process entry whose pid
     * matches this one, then /proc/self/cmdline. Returns null if all fail.
     */
    private fun currentProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName().normalized()?.let { return it }
        }

        val processId = Process.myPid()
        context.getSystemService(ActivityManager::class.java)
            ?.runningAppProcesses
            ?.firstOrNull { process -> process.pid == processId }
            ?.processName
            ?.normalized()
            ?.let { return it }

        // Last resort: the kernel's NUL-terminated command line for this process.
        return runCatching {
            // Only one read of at most 256 bytes is made, and the name ends at the first NUL; any
            // exception becomes null through runCatching.
            FileInputStream("/proc/self/cmdline").use { input ->
                val buffer = ByteArray(PROCESS_NAME_BUFFER_BYTES)
                val bytesRead = input.read(buffer)
                if (bytesRead <= 0) {
                    null
                } else {
                    buffer
                        .decodeToString(startIndex = 0, endIndex = bytesRead)
                        .substringBefore('\u0000')
                        .normalized()
                }
            }
        }.getOrNull()
    }

    private fun String?.normalized(): String? =
        this?.trim()?.takeIf(String::isNotEmpty)

    private const val PROCESS_NAME_BUFFER_BYTES = 256
}
