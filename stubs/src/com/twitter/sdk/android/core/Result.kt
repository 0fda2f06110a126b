// Stands in for the Twitter kit (not served): a successful answer.
package com.twitter.sdk.android.core

class Result<T>(val data: T)
