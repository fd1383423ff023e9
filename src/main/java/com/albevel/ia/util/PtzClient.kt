/*
 * Keeps one TCP connection to the pan-tilt service, with connect, send and close all running in
 * order on one worker thread, so socket and out are only touched there. start must be queued
 * before sendPtz; until then, or after a failed connect or write, out is null and commands are
 * dropped without error. disconnect queues the close and then shuts the executor down, after which
 * every public call returns at once.
 */
package com.albevel.ia.util

import android.util.Log

import com.albevel.ia.app.Root

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

/* 云台控制: TCP 连接 Root.IP:Root.PORT, 每条指令一行 UTF-8 文本 "no,code\n" (code 0 为停止), 在工作线程上发送 */
class PtzClient {
    private val executor = Executors.newSingleThreadExecutor()
    private var socket: Socket? = null
    private var out: OutputStream? = null

    fun start() {
        if (executor.isShutdown) return
        executor.execute {
            // An open stream means the socket is already connected, so repeated start calls keep a
            // single socket.
            if (out != null) return@execute
            try {
                val s = Socket()
                s.connect(InetSocketAddress(Root.IP, Root.PORT), 3000)
                socket = s
                out = s.getOutputStream()
            } catch (e: Exception) {
                Log.e("PTZ", "无法连接云台服务", e)
            }
        }
    }

    fun sendPtz(no: String?, code: Int) {
        if (executor.isShutdown) return
        executor.execute {
            try {
                out?.write("$no,$code\n".toByteArray(Charsets.UTF_8))
                out?.flush()
            } catch (e: Exception) {
                Log.e("PTZ", "云台指令发送失败", e)
                // Clearing the socket after a failed write lets a later start open a new
                // connection.
                close()
            }
        }
    }

    fun disconnect() {
        if (executor.isShutdown) return
        executor.execute { close() }
        executor.shutdown()
    }

    private fun close() {
        try {
            socket?.close()
        } catch (e: Exception) {
        }
        socket = null
        out = null
    }
}
