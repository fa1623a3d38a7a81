// Stand-in for Fabric's kit base type: something Fabric.with can start.
package io.fabric.sdk.android;

import android.content.Context;

public interface Kit {
    void start(Context context);
}
