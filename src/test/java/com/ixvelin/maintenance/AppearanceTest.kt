/*
 * Checks that the language and theme buttons of SetupActivity and SettingsActivity update
 * AppCompat's application locale and night mode, store app_language and app_theme, and mark the
 * chosen option in settings by its alpha.
 */
package com.ixvelin.maintenance

import androidx.appcompat.app.AppCompatDelegate
import com.ixvelin.maintenance.TestApp.click
import com.ixvelin.maintenance.TestApp.prefs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {

    @Test
    fun languageAndThemeInSetupAndSettings() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        click(setup, R.id.setupLangEn)
        assertEquals("en", AppCompatDelegate.getApplicationLocales()[0]!!.language)
        assertEquals("en", prefs.getString("app_language", null))
        setup.findViewById<android.view.View>(R.id.setupThemeDark).performClick()
        assertEquals("dark", prefs.getString("app_theme", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The English locale chosen in setup still holds when settings opens, so the title
        // resolves in English.
        assertEquals("Settings", settings.getString(R.string.settings_title))
        // Options that match the stored choices are drawn at full alpha.
        assertEquals(1f, settings.findViewById<android.view.View>(R.id.settingsLangEn).alpha)
        assertEquals(1f, settings.findViewById<android.view.View>(R.id.settingsThemeDark).alpha)
        click(settings, R.id.settingsLangDe)
        assertEquals("de", AppCompatDelegate.getApplicationLocales()[0]!!.language)
        settings.findViewById<android.view.View>(R.id.settingsThemeLight).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // The option no longer chosen is dimmed to half alpha.
        assertEquals(0.5f, settings.findViewById<android.view.View>(R.id.settingsThemeDark).alpha)
    }
}
