/*
 * Uses the AppsFlyerAnalytics behaviour unchanged under its own class name.
 */
package com.altero.pugpig.net.analytics;

public class KGAppsFlyerAnalytics extends AppsFlyerAnalytics
{
}
