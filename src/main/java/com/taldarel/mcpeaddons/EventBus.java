package com.taldarel.mcpeaddons;

import com.squareup.otto.Bus;

/**
 * The app's one event bus. The tabs register with it while started, and activity results are
 * posted on it as ActivityResultEvent.
 */
public class EventBus {
    private static final Bus bus = new Bus();

    public static Bus getInstance() {
        return bus;
    }
}
