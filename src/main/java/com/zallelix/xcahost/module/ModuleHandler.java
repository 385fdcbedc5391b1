/*
 * Routes the page's module calls to native handlers, looked up by name in a static table. init
 * stores the WebView bridge and registers the four singleton handlers. It must run before call or
 * getWebAppInterface; otherwise call finds an empty table and the handlers find no bridge. call
 * looks up the name, throws for an unknown one, and passes method, params and callbackID on
 * unchanged. Handlers reach the bridge later through getWebAppInterface. A second init with a new
 * bridge therefore redirects all of them, while the handlers' own state stays.
 */
package com.zallelix.xcahost.module;

import com.zallelix.xcahost.module.localstorage.LocalStorageHandler;
import com.zallelix.xcahost.module.pushservice.XCPushServiceHandler;
import com.zallelix.xcahost.module.system.SystemHandler;
import com.zallelix.xcahost.module.videoplayer.VideoPlayerHandler;
import com.zallelix.xcahost.webview.WebAppInterface;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * ModuleHandler class used for routing the page's calls to the native modules by name
 */
public class ModuleHandler {
    /* Native modules by the name the page calls them with */
    private static final Map<String, Module> modules = new HashMap<>();
    /* Bridge of the current WebView, handed to the modules */
    private static WebAppInterface webAppInterface;

    public static void init(WebAppInterface webAppInterface) {
        ModuleHandler.webAppInterface = webAppInterface;
        modules.put("system", SystemHandler.getInstance());
        modules.put("localstorage", LocalStorageHandler.getInstance());
        modules.put("pushservice", XCPushServiceHandler.getInstance());
        modules.put("videoplayer", VideoPlayerHandler.getInstance());
    }

    public static WebAppInterface getWebAppInterface() {
        return webAppInterface;
    }

    /**
     * Calls a method of a module
     * @param module name of the module
     * @param method name of the method
     * @param params parameters of the method
     * @param callbackID id the module answers later calls with
     * @return result of the method, or null if there is none
     * @throws Exception if the module or method is unknown or the method fails
     */
    public static Object call(String module, String method, JSONArray params, int callbackID) throws Exception {
        // Names are matched exactly, so "System" with a capital does not find "system".
        Module handler = modules.get(module);
        if (handler == null) {
            throw new IllegalArgumentException("Unknown module: " + module);
        }
        return handler.call(method, params, callbackID);
    }

    /**
     * A native module the page can call
     */
    public interface Module {

        Object call(String method, JSONArray params, int callbackID) throws Exception;
    }
}
