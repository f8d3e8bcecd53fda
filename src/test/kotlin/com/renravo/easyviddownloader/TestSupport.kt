package com.renravo.easyviddownloader

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.viewModelScope
import com.renravo.easyviddownloader.data.engine.EngineState
import com.renravo.easyviddownloader.ui.AppViewModel
import kotlinx.coroutines.launch
import androidx.datastore.preferences.core.edit
import com.renravo.easyviddownloader.data.settings.dataStore
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import com.renravo.easyviddownloader.service.DownloadService
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import stubs.DocumentsStandIn
import stubs.MediaStoreStandIn
import stubs.TelemetryReceiver

val app: EasyVidApplication get() = ApplicationProvider.getApplicationContext()

/** Settings back to their defaults (the DataStore outlives one test's application). */
fun resetSettings(): Unit = runBlocking { app.dataStore.edit { it.clear() }; Unit }

/** What Android gives the app on a phone: the native library folder (stubs/) and the storage providers. */
fun provideDevice() {
    app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    Robolectric.setupContentProvider(DocumentsStandIn::class.java, DocumentsStandIn.AUTHORITY)
}

/** Waits for the engine the application started; starts it again after a Failed start. */
fun startEngine() = runBlocking {
    provideDevice()
    val engine = app.container.engineRepository
    withTimeout(120_000) { engine.engineState.first { it is EngineState.Ready || it is EngineState.Failed } }
    if (engine.engineState.value !is EngineState.Ready) engine.initialize()
    check(engine.engineState.value is EngineState.Ready) { "engine: ${engine.engineState.value}" }
}

/** Runs the main looper until [done] holds. */
fun idleUntil(timeoutMs: Long = 120_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** The telemetry receiver on the port of BuildConfig.TELEMETRY_URL (the test build points it at 127.0.0.1). */
fun startReceiver(): TelemetryReceiver = TelemetryReceiver.start(URI(BuildConfig.TELEMETRY_URL).port)

/** Media made once with ffmpeg: clip.mp4 and an HLS master playlist with two renditions. */
val mediaDir: File by lazy {
    val dir = File("target/test-media").apply { mkdirs() }
    fun ffmpeg(vararg args: String) {
        val p = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", *args).directory(dir).inheritIO().start()
        check(p.waitFor() == 0) { "ffmpeg failed" }
    }
    if (!File(dir, "master.m3u8").exists()) {
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=15", "-f", "lavfi", "-i", "sine=duration=3",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", "clip.mp4")
        ffmpeg("-i", "clip.mp4", "-map", "0:v", "-map", "0:a", "-map", "0:v", "-map", "0:a", "-c:v", "libx264",
            "-c:a", "aac", "-s:v:0", "320x240", "-s:v:1", "160x120", "-b:v:0", "400k", "-b:v:1", "150k",
            "-var_stream_map", "v:0,a:0 v:1,a:1", "-master_pl_name", "master.m3u8", "-f", "hls", "-hls_time", "1",
            "-hls_playlist_type", "vod", "-hls_segment_filename", "hls_%v_%03d.ts", "hls_%v.m3u8")
    }
    dir
}

/** Serves [mediaDir] on 127.0.0.1; [bytesPerSecond] slows it down. */
class MediaServer(private val bytesPerSecond: Int = 0) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val file = File(mediaDir, exchange.requestURI.path.removePrefix("/"))
            if (!file.isFile) {
                exchange.sendResponseHeaders(404, -1)
            } else if (exchange.requestMethod == "HEAD") {
                exchange.responseHeaders.add("Content-Length", file.length().toString())
                exchange.sendResponseHeaders(200, -1)
            } else {
                exchange.sendResponseHeaders(200, file.length())
                runCatching {
                    exchange.responseBody.use { out ->
                        file.inputStream().use { input ->
                            if (bytesPerSecond <= 0) input.copyTo(out) else {
                                val chunk = ByteArray(bytesPerSecond / 10)
                                while (true) {
                                    val n = input.read(chunk).takeIf { it > 0 } ?: break
                                    out.write(chunk, 0, n); out.flush(); Thread.sleep(100)
                                }
                            }
                        }
                    }
                }
            }
            exchange.close()
        }
        start()
    }

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    override fun close() = server.stop(0)
}

/** The app's view model, built by its own factory from the container, with its settings collected as the UI does. */
fun viewModel(): AppViewModel {
    val c = app.container
    val vm = AppViewModel.factory(
        c.settingsRepository, c.engineRepository, c.downloadRepository, c.diagnostics, c.telemetry, c.appContext,
    ).create(AppViewModel::class.java)
    vm.viewModelScope.launch { vm.settings.collect {} }
    vm.viewModelScope.launch { vm.history.collect {} }
    vm.viewModelScope.launch { vm.lastFinished.collect {} }
    return vm
}

/** Runs a suspending call from the test (main) thread while the main looper keeps going. */
fun <T> await(block: suspend () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching { runBlocking { block() } } }.start()
    idleUntil { result != null }
    return result!!.getOrThrow()
}

/** Android's part of DownloadService.start: creates the service the app asked for and delivers the command. */
fun runStartedService(): ServiceController<DownloadService> {
    val intent = checkNotNull(shadowOf(app).nextStartedService) { "the app started no service" }
    return Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
}
