/*
 * Base for ad renderers that sends each renderer event to every registered listener. Registration,
 * dispatch and the delayed clearing in destroy all lock the same list, so they never interleave.
 */
package com.valvonex.sdk.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractAdRenderer implements AdRenderer {

    private List<AdRendererListener> listenerList = new ArrayList<AdRendererListener>();

    public AbstractAdRenderer(AdRendererListener listener) {
        synchronized (listenerList) {
            listenerList.add(listener);
        }
    }

    @Override
    public void addListener(AdRendererListener listener) {
        synchronized (listenerList) {
            listenerList.add(listener);
        }
    }

    /**
     * Null listeners are skipped. Each listener runs while the list lock is held, so a slow
     * listener delays registration from other threads.
     */
    protected void onEvent(AdRendererEvent event) {
        synchronized (listenerList) {
            for (AdRendererListener listener : listenerList) {
                if (listener != null)
                    listener.onEvent(event);
            }
        }
    }

    /**
     * Returns at once. Events fired within the next 500 ms still reach listeners, and later events
     * reach none.
     */
    public void destroy() {
        // Listeners are cleared after a short delay rather than immediately
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (listenerList) {
                    listenerList.clear();
                }
            }
        },500);
    }
}
