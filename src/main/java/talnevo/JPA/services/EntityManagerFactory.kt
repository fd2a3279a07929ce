/*
 * Builds the "security" persistence factory once, on first use; each create call opens a new
 * EntityManager.
 */
package talnevo.JPA.services

import javax.persistence.EntityManager
import javax.persistence.Persistence

object EntityManagerFactory {
    private val factory = Persistence.createEntityManagerFactory("security")

    fun create(): EntityManager = factory.createEntityManager()
}
