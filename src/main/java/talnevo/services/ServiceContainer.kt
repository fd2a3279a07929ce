/*
 * Keeps services by name in a concurrent map; set overwrites any earlier value, and get gives null
 * for unknown names.
 */
package talnevo.services

import java.util.concurrent.ConcurrentHashMap

object ServiceContainer {
    private val services = ConcurrentHashMap<String, Any>()

    fun get(name: String): Any? = services[name]

    fun set(name: String, value: Any) {
        services[name] = value
    }
}
