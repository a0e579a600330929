/*
 * Extension helpers for OkHttp. One serialises an AbstractMessage with asByteArray and sends it as
 * a single binary WebSocket frame. The other releases an OkHttpClient's dispatcher threads, pooled
 * connections and cache.
 */
package com.gitlab.galnora.umn.proxyclient

import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString

/**
 * Builds given [AbstractMessage] and sends it as a binary message.
 */
fun WebSocket.send(msg: AbstractMessage) {
    val bytes = msg.asByteArray()
    send(bytes.toByteString())
}
/**
 * Destroys the [OkHttpClient]: shuts down its dispatcher executor, evicts pooled connections and closes the cache.
 */
fun OkHttpClient.destroy() {
    dispatcher.executorService.shutdown()
    connectionPool.evictAll()
    cache?.close()
}
