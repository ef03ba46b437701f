package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppHttpServer extends org.a.a.a.d_2 {

    private List<RequestHandler> plugins;

    public AppHttpServer(String hostname, int port) {
        super(hostname, port);
    }

    @Override
    public org.a.a.a.c.c_2 a(org.a.a.a.c_2 session) {
        Map<String, String> headers = session.b();
        Map<String, String> parms = session.d();
        String uri = session.f();

        org.a.a.a.c.c_2 result = null;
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
