package com.comscore;

import java.util.ArrayList;

/**
 * Stand-in for comScore's configuration: the SDK's native library can't load on the JVM. It keeps
 * the publisher clients and whether measurement is enabled.
 */
public class Configuration {
    final ArrayList<PublisherConfiguration> clients = new ArrayList<>();
    private boolean enabled = true;

    public void addClient(PublisherConfiguration client) {
        clients.add(client);
    }

    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
