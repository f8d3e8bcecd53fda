/*
 * UI tests that drive MainActivity through the Compose test rule: the provider label for a typed
 * link, the clipboard link offered on resume, navigation between tabs and Settings with back, and
 * the AMOLED dark theme checked by reading a pixel from a rendered bitmap. ShareIntoAppTest
 * delivers ACTION_SEND text shares through a Robolectric activity controller, first at creation
 * and then as a new intent, and expects only the link to reach the field. The field property looks
 * up the screen's single editable node on each use.
 */
package com.renravo.easyviddownloader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.renravo.easyviddownloader.data.settings.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val field get() = rule.onNode(hasSetTextAction())

    @Test
    fun typedLinkShowsItsProviderAndPlainTextShowsNone() {
        // A TikTok link shows both the provider name and its warning.
        field.performTextInput("https://www.tiktok.com/@someone/video/1")
        rule.onNodeWithText("TikTok").assertIsDisplayed()
        rule.onNodeWithText("TikTok breaks upstream regularly.").assertIsDisplayed()
        field.performTextClearance()
        field.performTextInput("not a link")
        rule.onNodeWithText("TikTok").assertDoesNotExist()
        // Plain text shows no provider label at all, not even the "Other site" fallback.
        rule.onNodeWithText("Other site").assertDoesNotExist()
    }

    @Test
    fun clipboardLinkIsOfferedOnResume() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // The clip has text around the link; only the URL is expected in the offer and in the
        // field.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "see https://youtu.be/abc now"))
        // Stepping back to STARTED and then to RESUMED makes the activity pass through resume
        // again, which is when the clipboard is checked.
        fun resume() = rule.activityRule.scenario.run {
            moveToState(Lifecycle.State.STARTED)
            moveToState(Lifecycle.State.RESUMED)
        }
        resume()
        rule.onNodeWithText("https://youtu.be/abc").assertIsDisplayed()
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.onNodeWithText("Link on your clipboard").assertDoesNotExist()
        // After Dismiss, resuming again offers the same link, since "Use" is found next.
        resume()
        rule.onNodeWithText("Use").performClick()
        rule.onNodeWithText("Link on your clipboard").assertDoesNotExist()
        field.assert(hasText("https://youtu.be/abc"))
        rule.onNodeWithText("YouTube").assertIsDisplayed()
    }

    @Test
    fun bottomBarAndTopBarNavigate() {
        rule.onNodeWithText("Queue").performClick()
        rule.onNodeWithText("Nothing queued").assertIsDisplayed()
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("No downloads yet").assertIsDisplayed()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Appearance").assertIsDisplayed()
        // Back is sent through the dispatcher on the UI thread, and must return to the History tab
        // rather than leave the app.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("No downloads yet").assertIsDisplayed()
    }

    /**
     * Native graphics mode gives real pixels when drawing into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun darkAmoledIsStoredAndTheThemeFollows() {
        // Called inside the test because this class has no @Before, so the theme starts from the
        // stored defaults.
        resetSettings()
        rule.onNodeWithText("Video link").assertIsDisplayed()
        assertNotEquals(BLACK, backgroundPixel())
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Dark").performClick()
        rule.onNodeWithText("AMOLED dark mode").performClick()
        val settings = app.container.settingsRepository.settings
        // Waits until both choices are stored before going back and sampling the background.
        idleUntil { runBlocking { settings.first().let { it.amoledDark && it.themeMode == ThemeMode.DARK } } }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Video link").assertIsDisplayed()
        assertEquals(BLACK, backgroundPixel())
    }

    /** A pixel of the Home screen's empty lower part. */
    private fun backgroundPixel(): Int {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        return bitmap.getPixel(view.width / 2, view.height * 3 / 4)
    }

    private companion object {
        /**
         * 0xFF000000 is a Long literal in Kotlin, so toInt gives the opaque black ARGB value as an
         * Int, -16777216.
         */
        const val BLACK = 0xFF000000.toInt()
    }
}

@RunWith(RobolectricTestRunner::class)
class ShareIntoAppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Builds a text/plain ACTION_SEND share aimed at MainActivity.
     */
    private fun share(text: String) = Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java)
        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun sharedTextPutsItsLinkInTheField() {
        // setup drives the activity to resumed with the share as its launch intent; only the
        // embedded link must reach the field.
        val controller = Robolectric.buildActivity(MainActivity::class.java, share("Look https://x.com/a/status/1 !")).setup()
        rule.onNode(hasSetTextAction()).assert(hasText("https://x.com/a/status/1"))
        // A second share delivered to the running activity replaces the field's content and
        // updates the provider label.
        controller.newIntent(share("and https://www.reddit.com/r/b/comments/2"))
        rule.onNode(hasSetTextAction()).assert(hasText("https://www.reddit.com/r/b/comments/2"))
        rule.onNodeWithText("Reddit").assertIsDisplayed()
    }
}
