// Stands in for the Facebook SDK's FacebookCallback (sign-in service).
package com.facebook

interface FacebookCallback<T> {

    fun onSuccess(result: T)

    fun onCancel()

    fun onError(error: FacebookException)
}
