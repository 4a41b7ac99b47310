package com.fenvetro.ddelink.impl;

import com.fenvetro.ddelink.ConnectionEvent;
import com.fenvetro.ddelink.DDEConnectionProcessor;

import java.util.ArrayList;

/**
 * Passes connection events to its listeners, with the most recently added listener first.
 */
public class CompositeDDEConnectionProcessor implements DDEConnectionProcessor {
    private ArrayList<DDEConnectionProcessor> listeners = new ArrayList<DDEConnectionProcessor>();

    /**
     * Adds listener into the DDE server. This listener manages specified topic items.
     * @param listener is a listener to be added to the server.
     */
    public void addListener(DDEConnectionProcessor listener) {
        // Removing first keeps each listener in the list once, and adding an existing one again
        // moves it to the front.
        listeners.remove(listener);
        listeners.add(0, listener);
    }

    public void removeListener(DDEConnectionProcessor listener) {
        listeners.remove(listener);
    }

    /**
     * Called when client tries to connect to this server.
     * @param event is an object containing all info about this event.
     * @return user can reject establishing connection with a specific topic.
     */
    public boolean onConnect(ConnectionEvent event) {
        // The first listener that accepts wins and the rest are not asked. With no listeners the
        // connection is rejected.
        for (DDEConnectionProcessor listener: listeners)
            if (listener.onConnect(event))
                return true;
        return false;
    }

    /**
     * Called after connect successfully established. This event also contains information about capabilities
     * of DDE conversation.
     * @param event is an object containing all info about this event.
     */
    public void onConnectConfirm(ConnectionEvent event) {
        // Unlike onConnect, every listener is notified, including those that rejected the topic.
        for (DDEConnectionProcessor listener: listeners)
            listener.onConnectConfirm(event);
    }

    /**
     * Called when client disconnects.
     * @param event is an object containing all info about this event.
     */
    public void onDisconnect(ConnectionEvent event) {
        for (DDEConnectionProcessor listener: listeners)
            listener.onDisconnect(event);
    }
}
