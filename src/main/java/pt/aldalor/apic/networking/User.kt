package pt.aldalor.apic.networking

/**
 * An attendee of the networking list, copied from the back office's APIInterface.User. id is the
 * user id the list compares with UserId_ to leave out the signed-in user; option1 and option2 are the
 * company and the role that UserDetail shows ("empresa", "cargo").
 */
class User {
    var id: Int = -1
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var picture: String? = null
    var option1: String? = null
    var option2: String? = null
}
