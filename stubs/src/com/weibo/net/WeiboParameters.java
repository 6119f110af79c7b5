// Stand-in for the Weibo SDK's WeiboParameters: the parameters of a request, in the order added.
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

    final Map<String, String> values = new LinkedHashMap<String, String>();

    public void add(String key, String value) {
        values.put(key, value);
    }
}
