/*
 * Embedded NanoHTTPD server that answers each request by asking its handlers in the order they
 * were added and returning the first non-null response. The handler list is created by the first
 * addPlugin call, so handlers must be added before requests arrive; when every handler returns
 * null, serve returns null.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppHttpServer extends fi.iki.elonen.NanoHTTPD {

    private List<RequestHandler> plugins;

    public AppHttpServer(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        Map<String, String> parms = session.getParms();
        String uri = session.getUri();

        fi.iki.elonen.NanoHTTPD.Response result = null;
        for (RequestHandler plugin : plugins) {
            result = plugin.handle(headers, parms, session, uri);
            if (result != null) {
                break;
            }
        }

        return result;
    }


    public void addPlugin(RequestHandler plugin) {
        if (plugin == null) {
            return;
        }
        if (plugins == null) {
            plugins = new ArrayList<RequestHandler>();
        }
        plugins.add(plugin);
    }

}
