/*
 * Checks that the offline store keeps its outbox and installation id across separate processes.
 * Each run starts a fresh JVM with XDG_DATA_HOME pointing at one temp folder. The JVM runs
 * OfflineStoreRun, which saves the requested number of drafts and prints the pending count and
 * installation id. The test parses that last printed line.
 */
package com.selbemex.backoffice

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals

class OfflineReplicaStoreTest {
    // The store picks its folder from XDG_DATA_HOME, so each run is a JVM of its own with that set.
    private fun runStore(dataHome: Path, drafts: Int): List<String> {
        // Uses the current Java binary and classpath so that the child can load OfflineStoreRun
        // and the store.
        val process = ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), OfflineStoreRun::class.java.name, drafts.toString(),
        ).apply { environment()["XDG_DATA_HOME"] = dataHome.toString() }.redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(60, TimeUnit.SECONDS)
        // A non-zero exit fails the test, with the child's combined output as the message.
        assertEquals(0, process.exitValue(), output)
        // The last output line is split at spaces into the pending count and the installation id.
        return output.trim().lines().last().split(' ')
    }

    @Test
    fun `drafts wait in the outbox and the installation keeps its id`() {
        val dataHome = Files.createTempDirectory("selbemex-data")
        val (pending, installation) = runStore(dataHome, drafts = 2)
        assertEquals("2", pending)
        // The second run saves nothing, yet it must still see 2 pending drafts and the same
        // installation id.
        val (pendingAgain, installationAgain) = runStore(dataHome, drafts = 0)
        assertEquals("2", pendingAgain)
        assertEquals(installation, installationAgain)
    }
}

object OfflineStoreRun {
    @JvmStatic
    fun main(args: Array<String>) {
        val store = OfflineReplicaStore.open()
        repeat(args[0].toInt()) { store.saveOperationalBaseDraft("Base Norte", "20-12345678-9", "Base@Example.com") }
        println("${store.pendingCount()} ${store.installationId}")
    }
}
