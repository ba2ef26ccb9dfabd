/*
 * Installs a process-wide handler for uncaught exceptions at app start. It stores the latest stack
 * trace and its time in private preferences and logs it. It then hands the crash to the previous
 * handler, or kills the process if there was none.
 */
package com.ixvelin.maintenance

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Application-Klasse mit globalem Crash-Handler.
 * Speichert Stack-Traces in SharedPreferences für Debugging.
 */
class IxveLinApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The previous handler is captured before replacement so the crash can still be forwarded
        // to it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val stackTrace = sw.toString()
                // commit() writes synchronously, so the trace is saved before the process ends;
                // each crash overwrites the last entry.
                getSharedPreferences("ixvelin", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_crash", stackTrace)
                    .putLong("last_crash_time", System.currentTimeMillis())
                    .commit()
                Log.e("IxveLin", "CRASH: $stackTrace")
            } catch (_: Exception) {}
            // Original-Handler ausführen, sonst Prozess beenden
            defaultHandler?.uncaughtException(thread, throwable)
                ?: android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
}
