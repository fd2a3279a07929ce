/*
 * Helpers for servlets: build a JSON object with status and message, write JSON text to a
 * response, and get an EntityManager from the factory registered in ServiceContainer.
 */
package talnevo.utils

import javax.persistence.EntityManager
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletResponse

import org.json.JSONObject

import talnevo.JPA.services.EntityManagerFactory
import talnevo.services.ServiceContainer

fun json(status: Int, message: String): JSONObject = JSONObject().put("status", status).put("message", message)

fun HttpServletResponse.writeJSON(json: JSONObject) {
    this.writer.write(json.toString())
}

fun HttpServlet.getEm(): EntityManager {
    return (ServiceContainer.get("EntityManagerFactory") as EntityManagerFactory).create()
}
