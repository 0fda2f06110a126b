// Stands in for the Twitter kit (not served): the answer to a request.
package com.twitter.sdk.android.core

abstract class Callback<T> {

    abstract fun success(result: Result<T>)

    abstract fun failure(exception: TwitterException)
}
