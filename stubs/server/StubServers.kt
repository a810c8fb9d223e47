package stubserver

// Starts the stand-ins for the app's backend API and its Reverb socket server in this JVM.

import java.io.File

object StubServers {
    const val KEY = "local-app-key"
    const val SECRET = "local-stub-secret"

    fun start(apiPort: Int = 8787, socketPort: Int = 6001, seedPath: String = "stubs/seed.json"): Running {
        val seed = File(seedPath).readText()
        val socket = ReverbStub(socketPort).apply { begin() }
        val api = runCatching { BackendStub(apiPort, seed, socket) }.getOrElse { socket.stop(1000); throw it }
        return Running(api, socket)
    }

    @JvmStatic fun main(args: Array<String>) {
        val api = args.getOrNull(0)?.toInt() ?: 8787
        val ws = args.getOrNull(1)?.toInt() ?: 6001
        start(api, ws, args.getOrNull(2) ?: "stubs/seed.json")
        println("Backend stand-in: http://localhost:$api/api/  socket stand-in: ws://localhost:$ws/app/$KEY")
        Thread.currentThread().join()
    }

    class Running(val api: BackendStub, private val socket: ReverbStub) {
        fun stop() {
            api.stop()
            socket.stop(1000)
        }
    }
}
