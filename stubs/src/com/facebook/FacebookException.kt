// Stands in for the Facebook SDK's FacebookException (sign-in service).
package com.facebook

class FacebookException(message: String?) : RuntimeException(message)
