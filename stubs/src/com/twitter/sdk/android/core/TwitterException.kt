// Stands in for the Twitter kit (not served): a failed request.
package com.twitter.sdk.android.core

class TwitterException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
