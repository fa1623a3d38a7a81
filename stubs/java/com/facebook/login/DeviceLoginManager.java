// Stand-in for the Facebook SDK's DeviceLoginManager: the LoginManager used for device (TV) sign-in.
package com.facebook.login;

public class DeviceLoginManager extends LoginManager
{
	private static final DeviceLoginManager instance = new DeviceLoginManager();

	public static DeviceLoginManager getInstance() { return instance; }
}
