// Stand-in for the Weex host API: a JS function handed to a module method.
package com.taobao.weex.bridge;

/**
 * Weex's JSCallback also has invoke(Object); this stub keeps only invokeAndKeepAlive.
 */
public interface JSCallback {
    void invokeAndKeepAlive(Object data);
}
