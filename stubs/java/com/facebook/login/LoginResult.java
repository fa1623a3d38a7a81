// Stand-in for the Facebook SDK's LoginResult: a successful sign-in (the new token is the current one).
package com.facebook.login;

public class LoginResult
{
	LoginResult() { }
}
