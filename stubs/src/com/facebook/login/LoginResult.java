// Stand-in for the Facebook SDK's LoginResult: reports a granted login; the new token is the current AccessToken.
package com.facebook.login;

public class LoginResult {
}
