// Stand-in for Helpshift's install options: the project builds the defaults only.
package com.helpshift;

public class InstallConfig {
    public static class Builder {
        public InstallConfig build() {
            return new InstallConfig();
        }
    }
}
