/*
 * Logged-in user or person record. administrator is true only when admin is the string "1".
 * isOnline needs a nonempty session and a status that set_status has not made negative. status is
 * transient, so Java serialization and default Gson leave it out.
 */
package com.albevel.ia.data.model

import com.albevel.ia.data.api.Vt

// 登录用户 / 人员
class User {
    var id: String? = null
    var account: String? = null
    var pswd: String? = null
    var name: String? = null
    var title: String? = null
    var gender: String? = null
    var mobile: String? = null
    var type: String? = null
    var admin: String? = null
    var role: Int = 0
    var roleName: String? = null
    var org: String? = null
    var orgName: String? = null
    var orgs: List<Vt>? = null
    var session: String = ""
    var checked: Boolean = false
    @Transient private var status: Int = 0

    val administrator: Boolean
        get() = admin == "1"

    fun isOnline(): Boolean = session.isNotEmpty() && status >= 0

    fun set_status(s: Int) {
        status = s
    }
}
