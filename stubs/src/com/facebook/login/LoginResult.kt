// Stands in for the Facebook SDK's LoginResult (sign-in service): the token and the profile of a person
// signed in. This stand-in makes none.
package com.facebook.login

import com.facebook.AccessToken

class LoginResult(val accessToken: AccessToken, val name: String?, val email: String?, val pictureUrl: String?)
