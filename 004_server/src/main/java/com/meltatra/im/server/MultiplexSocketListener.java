package com.meltatra.im.server;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The listener for multiplexor connections (iim_server.usemuxport, port iim_mux.serverport).
 * The multiplexor protocol (MultiplexSocketManager) is not part of this build, so the
 * listener gives its port up again at start; clients connect to iim_server.port directly.
 */
public class MultiplexSocketListener {

    private ServerSocket _socket;

    public MultiplexSocketListener(ServerSocket socket, NMS nms) {
        _socket = socket;
    }

    public void start() {
        Log.error("[Multiplexor] multiplexor connections are not supported; set iim_server.usemuxport=false");
        close();
    }

    public void close() {
        try {
            _socket.close();
        } catch (IOException e) {
            Log.printStackTrace(e);
        }
    }
}
