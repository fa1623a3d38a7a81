// Stand-in for Fabric: with(context, kits...) starts each kit in the order given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.start(context);
        }
    }
}
