/*
 * On servlet context startup, puts the EntityManagerFactory object into ServiceContainer under the
 * key the authentication filter reads. It also opens a WebSocketInteropClient, whose received data
 * goes to WSInteropListener, and stores it as "WSInterop". On shutdown it closes that client and
 * then WebSocketInteropClient.coroutineThread.
 */
package talnevo.listeners

import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.annotation.WebListener

import talnevo.JPA.services.EntityManagerFactory
import talnevo.services.ServiceContainer
import talnevo.wsInterop.WebSocketInteropClient

@WebListener
class JPAInit : ServletContextListener {
    override fun contextInitialized(sce: ServletContextEvent?) {

        println("[INIT] JPA Initialisation")
        ServiceContainer.set("EntityManagerFactory", EntityManagerFactory)
        println("[INIT] JPA Initialised")

        println("[INIT] WebSocket Interop Socket Initialisation")
        // The host comes from the websocket.host system property, defaulting to "websocket"; the
        // port is fixed at 9998.
        val wsinterop = WebSocketInteropClient(System.getProperty("websocket.host", "websocket"), 9998)
        wsinterop.handleRead { WSInteropListener.onDataReceived(it) }
        ServiceContainer.set("WSInterop", wsinterop)
        println("[INIT] WebSocket Interop Socket Initialised")
    }

    override fun contextDestroyed(sce: ServletContextEvent?) {
        (ServiceContainer.get("WSInterop") as WebSocketInteropClient).close()
        WebSocketInteropClient.coroutineThread.close()
    }
}
