package com.altero.pugpig.net.analytics;

import java.util.HashMap;

/**
 * A backend that takes every action as trackEvent(name, variables) and every screen as
 * trackScreen(name, variables). Names include Login, LoginFailed, SubscriptionPurchase,
 * SingleIssuePurchase, SearchPerformed, ShareOpened, DownloadStarted, DownloadCompleted and
 * DownloadFailed; variables are the KGAnalyticsContext* values and custom properties.
 */
public class SimpleAnalytics extends KGAnalyticsContext {
    @Override
    protected void action(String name, HashMap<String, Object> variables) {
        trackEvent(name, variables);
    }

    @Override
    protected void screen(String name, HashMap<String, Object> variables) {
        trackScreen(name, variables);
    }

    public void trackEvent(String action, HashMap<String, Object> variables) {
    }

    public void trackScreen(String screen, HashMap<String, Object> variables) {
    }
}
