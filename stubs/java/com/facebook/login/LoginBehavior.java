// Stand-in for the Facebook SDK's LoginBehavior: how sign-in is done (device sign-in for TVs).
package com.facebook.login;

public enum LoginBehavior
{
	DEVICE_AUTH
}
