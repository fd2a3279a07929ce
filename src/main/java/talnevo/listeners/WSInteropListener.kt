package talnevo.listeners

import java.nio.ByteBuffer

class WSInteropListener {
    companion object {
        fun doStuffYay(data: ByteBuffer) {
            // array() needs a heap buffer and prints its whole backing array.
            println("data received : ${data.array().toString(Charsets.UTF_8)}")
        }
    }
}
