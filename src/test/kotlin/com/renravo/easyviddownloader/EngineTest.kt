package com.renravo.easyviddownloader

import com.renravo.easyviddownloader.data.engine.ProbeState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @Test
    fun probeReadsServedMedia() = MediaServer().use { server ->
        startEngine()
        val engine = app.container.engineRepository
        runBlocking { engine.probe(server.url("master.m3u8")) }
        val state = engine.probeState.value
        println(state)
        assertTrue(state is ProbeState.Success)
        assertEquals(4, (state as ProbeState.Success).formatCount)
    }

    @Test
    fun probeAgain() = MediaServer().use { server ->
        startEngine()
        val engine = app.container.engineRepository
        runBlocking { engine.probe(server.url("clip.mp4")) }
        println(engine.probeState.value)
        assertTrue(engine.probeState.value is ProbeState.Success)
    }
}
