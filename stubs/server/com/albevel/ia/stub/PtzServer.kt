// 云台服务替身（stand-in for the PTZ endpoint, not the real one）：TCP 127.0.0.1:6000，PtzClient 每行发 "no,code"，这里记下每条
package com.albevel.ia.stub

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

object PtzServer {
    /** 收到的指令，按到达次序，如 "1,8"、"1,0" */
    val commands: MutableList<String> = Collections.synchronizedList(ArrayList())
    private var server: ServerSocket? = null

    fun start(port: Int = 6000) {
        if (server != null) return
        val ss = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        server = ss
        thread(isDaemon = true) {
            while (!ss.isClosed) {
                val socket = try { ss.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) {
                    try {
                        socket.use { it.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line -> commands.add(line.trim()) } }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    fun stop() {
        server?.close()
        server = null
    }
}
