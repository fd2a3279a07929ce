/*
 * Starts Jetty once on a free port with the compiled web app plus a servlet that echoes the
 * authenticated user's apikey, and waits on port 9998 until the app's interop client connects.
 * Each test drives the app through call, which returns the HTTP status with the JSON "message"
 * field. The tests share the running server, the accepted peer socket and the ServiceContainer
 * entries. Test 4 stores a user that the app must find, and test 7 stops the server, so no test
 * can follow it.
 */
package talnevo

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.util.Base64
import java.util.Random
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.webapp.WebAppContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.services.ServiceContainer
import talnevo.utils.getEm
import talnevo.utils.json
import talnevo.utils.writeJSON
import talnevo.wsInterop.WebSocketInteropClient

// Answers with the apikey of the user that the filter put in "user_id", found again through getEm.
class UserServlet : HttpServlet() {
    override fun service(req: HttpServletRequest, res: HttpServletResponse) {
        val id = req.getAttribute("user_id")
        // A null attribute never reaches find, so paths that pass without credentials answer "no
        // user"; otherwise the attribute value is used as the primary key.
        res.writeJSON(json(0, if (id == null) "no user" else getEm().find(User::class.java, id).apikey))
    }
}

// The listener and the filter are found by annotation scanning, as jetty:run finds them; the
// ServerSocket stands in for the WebSocket service. The tests run in name order: shutdown is last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SecurityAppTest {
    companion object {
        /**
         * Bound when the companion initializes, before start runs, so it is already listening when
         * the app's client connects.
         */
        val service = ServerSocket(9998)
        /**
         * Port 0 lets the OS pick a free port; call reads the chosen port back from the first
         * connector.
         */
        val server = Server(0)
        lateinit var peer: Socket

        @BeforeClass @JvmStatic
        fun start() {
            // Set before server.start, so it is already in place while the web app starts up.
            System.setProperty("websocket.host", "localhost")
            val app = WebAppContext()
            app.resourceBase = "target"
            // Limits container scanning to classpath entries whose path contains /classes/, where
            // the listener and filter are found.
            app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*")
            app.addServlet(ServletHolder(UserServlet()), "/*")
            server.handler = app
            server.start()
            service.soTimeout = 10000
            // Blocks until the app's client connects, or throws SocketTimeoutException after 10
            // seconds; the next line bounds later reads on peer the same way.
            peer = service.accept()
            peer.soTimeout = 10000
        }

        /**
         * The Authorization header is set only when authorization is non-null, so test 3's first
         * case sends no header at all.
         */
        fun call(method: String, path: String, authorization: String? = null): Pair<Int, String> {
            val port = (server.connectors[0] as ServerConnector).localPort
            val c = URL("http://localhost:$port$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            authorization?.let { c.setRequestProperty("Authorization", it) }
            // HttpURLConnection throws from inputStream for codes of 400 and above, so a 401 body
            // comes from errorStream; either body must be JSON with "message" or JSONObject
            // throws.
            val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText()
            return c.responseCode to JSONObject(body).getString("message")
        }

        /**
         * The apikey is the username and the password is empty, so "k" is encoded as "k:".
         */
        fun basic(apikey: String) = "Basic " + Base64.getEncoder().encodeToString("$apikey:".toByteArray())
    }

    @Test
    fun `1 start registers the factory and connects the interop client`() {
        assertSame(EntityManagerFactory, ServiceContainer.get("EntityManagerFactory"))
        val client = ServiceContainer.get("WSInterop") as WebSocketInteropClient
        // The client's local port equals the accepted peer's remote port only if peer is that
        // client's own connection.
        assertEquals(peer.port, (client.socket.localAddress as InetSocketAddress).port)
    }

    @Test
    fun `2 open paths pass without credentials`() {
        // With no header each pair must get 200 and "no user", meaning the request passed without
        // user_id being set; "$method $path" names the failing pair.
        for ((method, path) in listOf("POST" to "/user", "GET" to "/user/token", "GET" to "/", "OPTIONS" to "/things")) {
            assertEquals("$method $path", 200 to "no user", call(method, path))
        }
    }

    @Test
    fun `3 missing, non-Basic and unknown credentials get 401`() {
        assertEquals(401 to "Missing Authorization header", call("GET", "/things"))
        assertEquals(401 to "Authentication failed", call("GET", "/things", "Bearer abc"))
        // A random UUID matches no stored apikey, so even a well-formed Basic header fails.
        assertEquals(401 to "Authentication failed", call("GET", "/things", basic(UUID.randomUUID().toString())))
    }

    @Test
    fun `4 a stored user's apikey passes with user_id`() {
        val user = User()
        // A random id and a UUID apikey make a clash with an existing row unlikely, though not
        // impossible.
        user.id = Random().nextInt(Int.MAX_VALUE)
        user.apikey = UUID.randomUUID().toString()
        val em = EntityManagerFactory.create()
        em.transaction.begin()
        em.persist(user)
        em.transaction.commit()
        // The commit comes before call so the app's lookup can see the row; the servlet then finds
        // the user by user_id and echoes its apikey.
        assertEquals(200 to user.apikey, call("GET", "/things", basic(user.apikey)))
    }

    @Test
    fun `5 bytes from the service reach the read handler`() {
        val out = System.out
        val printed = ByteArrayOutputStream()
        // Autoflush sends each println from the read handler into printed at once; System.out is
        // global, so output from other threads lands there too.
        System.setOut(PrintStream(printed, true))
        try {
            peer.getOutputStream().write("abc".toByteArray())
            val deadline = System.currentTimeMillis() + 10000
            // Polls every 50 ms for up to 10 seconds, because the handler prints on its own
            // schedule and not within this thread.
            while (!printed.toString().contains("data received : abc") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
            }
        } finally {
            // Restored in finally, so later tests print to the real stdout even if the wait
            // throws.
            System.setOut(out)
        }
        assertTrue(printed.toString(), printed.toString().contains("data received : abc\n"))
    }

    @Test
    fun `6 write sends the length prefix and calls back`() {
        val input = DataInputStream(peer.getInputStream())
        // The second payload is more than one socket write sends.
        for (data in listOf("hello".toByteArray(), ByteArray(16 shl 20) { it.toByte() })) {
            val sent = CompletableFuture<Boolean>()
            (ServiceContainer.get("WSInterop") as WebSocketInteropClient).write(ByteBuffer.wrap(data)) { sent.complete(it) }
            // Each frame is a 4-byte big-endian length, then exactly that many bytes; for the
            // second payload readInt must give 16 shl 20 = 16,777,216.
            assertEquals(data.size, input.readInt())
            val payload = ByteArray(data.size)
            input.readFully(payload)
            assertTrue(payload.contentEquals(data))
            // The write callback must complete sent with true within 10 seconds, otherwise get
            // throws TimeoutException.
            assertTrue(sent.get(10, TimeUnit.SECONDS))
        }
    }

    @Test
    fun `7 shutdown closes the interop connection`() {
        // Stopping Jetty must make the app close its interop client; nothing reopens server or
        // peer afterwards.
        server.stop()
        // read returns -1 once the client side has closed; the 10-second soTimeout makes a missing
        // close fail instead of hanging.
        assertEquals(-1, peer.getInputStream().read())
    }
}
