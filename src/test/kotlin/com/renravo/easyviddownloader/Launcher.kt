package com.renravo.easyviddownloader

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.renravo.easyviddownloader.service.DownloadService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start command here, not a test (surefire skips it unless asked):
 *   mvn test -Dtest=Launcher [-Dlink=URL] [-Dtelemetry.url=http://127.0.0.1:8787/telemetry]
 * Runs EasyVidApplication and MainActivity in Robolectric, doing Android's part only: the device
 * stand-ins, a given link handed in as an ACTION_SEND text/plain share, DownloadService started when
 * the app asks for it, the main looper run until idle. Then prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        startEngine()
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
        ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java)).use {
            rule.waitForIdle()
            shadowOf(app).nextStartedService?.takeIf { it.component?.className == DownloadService::class.java.name }
                ?.let { Robolectric.buildService(DownloadService::class.java, it).create().startCommand(0, 1) }
            rule.waitForIdle()
            println("---- screen ----")
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[field] $it") }
            ?: node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        texts.filter { it.isNotBlank() }.forEach(::println)
        node.children.forEach { printTexts(it) }
    }
}
