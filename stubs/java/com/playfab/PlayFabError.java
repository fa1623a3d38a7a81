// Stand-in for PlayFab's error: why a call failed.
package com.playfab;

public class PlayFabError {
    public final String ErrorMessage;

    PlayFabError(String errorMessage) {
        ErrorMessage = errorMessage;
    }
}
