// Stand-in for the voice bridge (com.sun.voip), which can't be had here: hears the status of a
// call that a DirectCallHandler places, each time with the name of its first party.
package com.sun.voip.server;

public interface DirectCallStatusListener {
    void initiated(String name);

    void established(String name);

    void failed(String name);

    void terminated(String name);
}
