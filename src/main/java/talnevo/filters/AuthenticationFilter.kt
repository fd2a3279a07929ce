/*
 * Authenticates every request with an API key before it reaches the rest of the application.
 * Requests to create a user, log in, the root path and any OPTIONS request pass straight through.
 * All others need an Authorization header of the form "Basic <Base64>", whose decoded value is
 * looked up as a User apikey through a per-request entity manager. On a match the User and its id
 * are stored as request attributes and the chain continues; otherwise a JSON error with code 1 and
 * status 401 is returned.
 */
package talnevo.filters

import java.util.Base64

import javax.servlet.FilterChain
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpFilter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.services.ServiceContainer
import talnevo.utils.json
import talnevo.utils.writeJSON

@WebFilter(urlPatterns = ["/*"], filterName = "AuthenticationFilter")
class AuthenticationFilter : HttpFilter() {
    override fun doFilter(req: HttpServletRequest, res: HttpServletResponse, chain: FilterChain) {
        // Set first so that both error bodies and downstream responses default to JSON.
        res.contentType = "application/json"

        // Matching ignores case and trailing slashes, so "/User/Token/" counts as a login.
        val isCreateUser = req.method.toUpperCase() == "POST" && req.requestURI.toLowerCase().trimEnd('/') == "/user"
        val isLogin = req.method.toUpperCase() == "GET" && req.requestURI.toLowerCase().trimEnd('/') == "/user/token"
        val isHome = req.method.toUpperCase() == "GET" && req.requestURI.toLowerCase().trimEnd('/') == ""
        val isOption = req.method.toUpperCase() == "OPTIONS"

        if(isCreateUser || isLogin || isOption || isHome) {
            chain.doFilter(req, res)
            return
        }

        if(req.getHeader("Authorization") == null) {
            res.writeJSON(json(1, "Missing Authorization header"))
            res.status = 401
            return
        }


        val apikeyPattern = Regex("Basic (.*)")
        // The return inside run exits doFilter itself when the header has no "Basic " part.
        var basicauth = apikeyPattern.find(req.getHeader("Authorization"))?.groupValues?.get(1)
            ?: run {
                res.writeJSON(json(1, "Authentication failed"))
                res.status = 401
                return
            }

        // A new entity manager is created for each request and closed in finally, even when the
        // catch block returns.
        val em = (ServiceContainer.get("EntityManagerFactory") as EntityManagerFactory).create()
        try {
            val cb = em.criteriaBuilder
            val query = cb.createQuery()
            val user = query.from(User::class.java)
            val apikey = user.get<String>("apikey")
            // the decoded credentials end with the ':' separator, which is not part of the API key
            basicauth = String(Base64.getDecoder().decode(basicauth.toByteArray()), Charsets.UTF_8).trimEnd(':')
            query.where(cb.equal(apikey, basicauth))

            // decode throws on a value that is not Base64, and singleResult when no user, or more
            // than one, has this apikey; all these cases become 401.
            val dbuser = em.createQuery(query).singleResult as User
            // These attributes are available to the servlets further down the chain.
            req.setAttribute("user", dbuser)
            req.setAttribute("user_id", dbuser.id)
        } catch (e: Exception) {
            res.writeJSON(json(1, "Authentication failed"))
            res.status = 401
            return
        } finally {
            em.close()
        }


        chain.doFilter(req, res)
    }

    override fun destroy() {
        super.destroy()
    }
}
