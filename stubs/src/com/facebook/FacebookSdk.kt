// Stands in for the Facebook SDK (sign-in service): the request code its login answers under.
package com.facebook

object FacebookSdk {

    internal const val LOGIN_REQUEST_CODE = 0xface

    @JvmStatic
    fun isFacebookRequestCode(requestCode: Int): Boolean = requestCode == LOGIN_REQUEST_CODE
}
