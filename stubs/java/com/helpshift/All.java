// Stand-in for Helpshift's All: the API provider (support and the rest) handed to Core.init.
package com.helpshift;

public class All {
    private static final All INSTANCE = new All();

    public static All getInstance() {
        return INSTANCE;
    }
}
