package com.apptimize;

/** Told when something it watches (the network, the service link) becomes active or inactive. */
interface ClientListener {
    void onActive();

    void onInactive();
}
