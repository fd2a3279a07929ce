package talnevo.listeners

import java.nio.ByteBuffer

class WSInteropListener {
    companion object {
        fun onDataReceived(data: ByteBuffer) {
            // array() needs a heap buffer; only the bytes up to the limit were received.
            println("data received : ${String(data.array(), 0, data.limit(), Charsets.UTF_8)}")
        }
    }
}
