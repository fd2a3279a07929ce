package talnevo.JPA.entities

import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

// USER is a reserved word in H2.
@Entity
@Table(name = "users")
class User {
    /**
     * Not generated: set a unique id before persist, as the test does.
     */
    @Id
    var id: Int = 0

    var apikey: String = ""
}
