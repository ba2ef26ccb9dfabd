package com.ixvelin.maintenance

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixvelin.maintenance.stubs.StubServer
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the tests: the app's context, waiting for its worker threads, and a user's clicks. */
object TestApp {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = context.getSharedPreferences("ixvelin", Context.MODE_PRIVATE)

    fun server() = StubServer(File("stubs/server/seed.json")).start()

    /** Runs the main looper until [done] holds; worker threads post their results there. */
    fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun type(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** The texts that show in a view tree, in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull((view.text.ifEmpty { view.hint ?: "" }).toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun screen(activity: Activity) = texts(activity.window.decorView).joinToString("\n")

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogTitle(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

    inline fun <reified T : View> viewsOf(view: View): List<T> = allViews(view).filterIsInstance<T>()

    fun confirmDialog() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the syncs that MainActivity starts (SyncManager.syncNow's worker threads) to end. */
    fun waitForSyncs() = waitUntil {
        Thread.getAllStackTraces().values.none { stack -> stack.any { it.className.startsWith(SyncManager::class.java.name) } }
    }

    /** Server configured and logged in through LoginActivity, as a user does it; returns the next screen. */
    fun login(server: StubServer, user: String, password: String): String? {
        prefs.edit().putString("server_url", server.url).putString("api_key", "demo-key").commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.loginUsername, user)
        type(login, R.id.loginPassword, password)
        click(login, R.id.loginBtn)
        waitUntil { login.isFinishing || text(login, R.id.loginError).isNotEmpty() }
        return shadowOf(login).nextStartedActivity?.component?.className
    }

    /** Logged in with a PIN set: MainActivity opens on the main screen. */
    fun mainScreen(server: StubServer, user: String = "anna", password: String = "wartung1"): MainActivity =
        mainController(server, user, password).get()

    fun mainController(server: StubServer, user: String = "anna", password: String = "wartung1"): ActivityController<MainActivity> {
        login(server, user, password)
        OfflineStore(context).setUserPin(user, OfflineStore(context).hashPin("2580"))
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { waitForSyncs() }
    }
}
