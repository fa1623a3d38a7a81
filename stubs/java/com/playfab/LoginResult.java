// Stand-in for PlayFab's login result: the player id and whether the account was just created.
package com.playfab;

public class LoginResult {
    public final String PlayFabId;
    public final boolean NewlyCreated;

    LoginResult(String playFabId, boolean newlyCreated) {
        PlayFabId = playFabId;
        NewlyCreated = newlyCreated;
    }

    @Override
    public String toString() {
        return "LoginResult{PlayFabId=" + PlayFabId + ", NewlyCreated=" + NewlyCreated + "}";
    }
}
