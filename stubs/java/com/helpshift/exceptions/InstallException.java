// Stand-in for Helpshift's InstallException: Core.install refused its credentials.
package com.helpshift.exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
