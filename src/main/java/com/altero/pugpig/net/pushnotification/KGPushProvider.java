package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

/**
 * The service that delivers push messages, started with its settings.
 */
public interface KGPushProvider {
    Object init(Dictionary pushConfig);
}
