// Stands in for the Facebook SDK's AccessToken (sign-in service).
package com.facebook

class AccessToken(val token: String, val userId: String)
