/*
 * Routes DDE request events to a list of processors, newest first. An advise start is offered to
 * each processor until one accepts, and the accepting processor is recorded against the
 * conversation handle. Later advise stop and advise request events for that handle go straight to
 * it. Execute and request events walk the list until one processor handles them.
 */
package com.fenvetro.ddelink.impl;

import com.fenvetro.ddelink.DDERequestProcessor;
import com.fenvetro.ddelink.DataEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class allows creating structure of listeners that manages
 * set of "almost-independnet" addresses. 
 */
public class CompositeDDERequestProcessor implements DDERequestProcessor {
    private ArrayList<DDERequestProcessor> listeners =
            new ArrayList<DDERequestProcessor>();

    private Map<Integer, DDERequestProcessor> handle_to_listener_map =
            new HashMap<Integer, DDERequestProcessor>();

    /**
     * Adds listener into the DDE server. This listener manages specified topic items.
     * @param listener is a listener to be added to the server.
     */
    public void addListener(DDERequestProcessor listener) {
        // Removing before inserting means adding a processor twice moves it to the front instead
        // of listing it twice.
        listeners.remove(listener);
        // Index 0 gives the most recently added processor the first try.
        listeners.add(0, listener);
    }

    public void removeListener(DDERequestProcessor listener) {
        listeners.remove(listener);
    }

    public boolean onAdviseStart(DataEvent event) {
        for (DDERequestProcessor listener: listeners)
            if (listener.onAdviseStart(event)) {
                // Keyed by conversation handle, so a later successful advise start on the same
                // handle replaces the earlier entry.
                handle_to_listener_map.put(event.getConversationHandle(), listener);
                return true;
            }
        return false;
    }

    public void onAdviseStop(DataEvent event) {
        // Requires an earlier successful onAdviseStart for this conversation handle.
        handle_to_listener_map.get(event.getConversationHandle()).onAdviseStop(event);
    }

    public void onAdviseRequest(DataEvent event) {
        handle_to_listener_map.get(event.getConversationHandle()).onAdviseRequest(event);
    }

    public boolean onExecute(DataEvent event) {
        for (DDERequestProcessor listener: listeners)
            if (listener.onExecute(event))
                return true;
        return false;
    }

    public void onRequest(DataEvent event) {
        for (DDERequestProcessor listener: listeners) {
            listener.onRequest(event);
            // The first processor that sets data ends the search, and later processors are not
            // called.
            if (event.isDataSet())
                return;
        }
    }
}
