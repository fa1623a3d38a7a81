// Stand-in for PlayFab's login request: the device to log in with.
package com.playfab;

public class LoginWithAndroidDeviceIDRequest {
    public String AndroidDevice;
    public String AndroidDeviceId;
    public String OS;
    public boolean CreateAccount;
}
