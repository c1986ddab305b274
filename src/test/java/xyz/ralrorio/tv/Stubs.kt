/*
 * Starts helper scripts from the stubs folder with python3 and keeps one process per port in a map
 * shared by the whole JVM, so every test class can call backend and torrServer. start returns once
 * the port accepts connections. stop works by port, so restartBackend can relaunch with new
 * arguments.
 */
package xyz.ralrorio.tv

import java.io.File
import java.net.Socket
import java.net.URI

/**
 * Starts the stand-ins of stubs/ for a run, once per JVM: the backend on the port of BuildConfig.API_URL
 * (the README's commands point it at this machine) and TorrServer as the external TorrServe on :8090.
 */
object Stubs {
    private val running = mutableMapOf<Int, Process>()

    fun backend(vararg args: String) = start(URI(BuildConfig.API_URL).port, "backend.py", "%d", *args)

    fun torrServer() = start(8090, "torrserver.py", "-p", "%d")

    /** Starts the backend anew with [args], e.g. `--version-code 41`. */
    fun restartBackend(vararg args: String) { stop(URI(BuildConfig.API_URL).port); backend(*args) }

    /** Stops the stand-in on [port] that this JVM started (from any sandbox), e.g. to see the app's error paths. */
    fun stop(port: Int) {
        running.remove(port)
        // Matches child processes by the port in their arguments and skips those whose arguments
        // can't be read. It waits for each one to exit so the port is free for a restart.
        ProcessHandle.current().children().filter { "$port" in it.info().arguments().orElse(emptyArray()) }
            .forEach { it.destroy(); it.onExit().join() }
    }

    private fun up(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    private fun start(port: Int, script: String, vararg args: String) {
        if (running[port]?.isAlive == true) return
        val command = listOf("python3", File("stubs", script).path) + args.map { it.replace("%d", port.toString()) }
        val process = ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(File("target/$script.log")).start()
        running[port] = process
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls up to 100 times, 100 ms apart, and returns from start as soon as the port answers,
        // giving a script about ten seconds.
        repeat(100) { if (up(port)) return; Thread.sleep(100) }
        error("$script did not start on $port")
    }
}
