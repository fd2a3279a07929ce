/*
 * Connects to a TCP server and exchanges length-prefixed messages over an asynchronous socket
 * channel. The constructor connects synchronously and closes the channel if that fails. handleRead
 * stores a callback and starts the read loop once. Each read that returns data runs the callback
 * on a shared single-thread coroutine dispatcher, then arms the next read. write prepends a 4-byte
 * big-endian length and keeps writing until the whole frame is sent.
 */
package talnevo.wsInterop

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler

import kotlinx.coroutines.experimental.ThreadPoolDispatcher
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.newSingleThreadContext

class WebSocketInteropClient(address: String, port: Int) {
    val socket: AsynchronousSocketChannel = AsynchronousSocketChannel.open()
    var nextReadLength:Int = 4
    var readLoopStarted: Boolean = false
    var readHandler:(ByteBuffer) -> Unit = { }

    companion object {
        val coroutineThread:ThreadPoolDispatcher = newSingleThreadContext(name = "WSInteropThread")
    }

    init {
        try {
            socket.connect(InetSocketAddress(address, port)).get()
        } catch(e: Exception) {
            socket.close()
            throw e
        }
    }

    fun bindListener() {
        if(! socket.isOpen) {
            return
        }
        val buf = ByteBuffer.allocate(nextReadLength)
        socket.read(buf, null, object: CompletionHandler<Int, Void?> {
            override fun completed(result: Int, attachment: Void?) {
                // End of stream (-1) or an empty read closes the socket instead of arming another
                // read.
                if(result > 0) {
                    launch(WebSocketInteropClient.coroutineThread) {
                        buf.flip()
                        readHandler(buf)
                        // Arming the next read only after readHandler returns keeps reads and
                        // callbacks strictly one after another.
                        bindListener()
                    }
                } else {
                    socket.close()
                }
            }
            override fun failed(exc: Throwable, attachment: Void?) {
                socket.close()
            }
        })
    }
    fun handleRead(handler: (ByteBuffer) -> Unit) {
        readHandler = handler
        if(! readLoopStarted) {
            bindListener()
            readLoopStarted = true
        }
    }

    // Sends the payload prefixed with its 4-byte length.
    fun write(data: ByteBuffer, handler: (Boolean) -> Unit) {
        val format: ByteBuffer = ByteBuffer.allocate(4)
        // The length is the buffer's capacity, and array() takes its whole backing array; a
        // 10-byte buffer gives a 14-byte frame starting 00 00 00 0A.
        format.putInt(data.capacity())
        val realData = ByteBuffer.wrap(format.array() + data.array())
        try {
            socket.write(realData, null, object: CompletionHandler<Int, Void?> {
                override fun completed(result: Int, attachment: Void?) {
                    // One write may send only part of the buffer; the rest is written before success.
                    if(realData.hasRemaining()) socket.write(realData, null, this) else handler(true)
                }
                override fun failed(exc: Throwable, attachment: Void?) {
                    handler(false)
                }
            })
        } catch(e: Exception) {
            socket.close()
            handler(false)
        }
    }

    fun close() {
        socket.close()
    }

}
