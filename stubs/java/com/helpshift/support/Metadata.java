// Stand-in for Helpshift's Metadata: the custom data sent along with a support request.
package com.helpshift.support;

import java.util.HashMap;
import java.util.Map;

public class Metadata {
    final HashMap<String, Object> mData;

    public Metadata(Map<String, Object> data) {
        mData = new HashMap<String, Object>(data);
    }
}
