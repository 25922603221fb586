/*
 * Holds program-wide state in static fields, filled by start() and kept current by the activity
 * lifecycle callbacks it registers. A count of started activities detects the move to the
 * foreground: the first start after none posts WillEnterForegroundNotification, and the next
 * resume posts DidBecomeActiveNotification. Until start or initialiseInEditModeForView has run,
 * context() is null and orientation() cannot read the configuration.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.NotificationCenter;

/**
 * The running program: its context, its delegate, the activity on top, and the moments of its life
 * posted as notifications.
 */
public class Application {
    /**
     * Notification names for NotificationCenter; those posted here carry the android Application
     * as their object.
     */
    public static final String DidFinishLaunchingNotification = "ApplicationDidFinishLaunchingNotification";
    public static final String WillEnterForegroundNotification = "ApplicationWillEnterForegroundNotification";
    public static final String DidBecomeActiveNotification = "ApplicationDidBecomeActiveNotification";
    public static final String WillTerminateNotification = "ApplicationWillTerminateNotification";

    private static Context context;
    private static Object delegate;
    /**
     * The activity most recently created or resumed; cleared only when that same activity is
     * destroyed.
     */
    private static Activity topActivity;
    /**
     * Activities started but not yet stopped.
     */
    private static int startedActivities;
    /**
     * Set when the program enters the foreground, so DidBecomeActiveNotification is posted once,
     * on the next resume.
     */
    private static boolean becomingActive;

    public static Context context() {
        return context;
    }

    public static Object delegate() {
        return delegate;
    }

    public static Activity topActivity() {
        return topActivity;
    }

    public static ViewController topViewController() {
        // Null when there is no top activity or it is not a ViewController.
        return topActivity instanceof ViewController ? (ViewController) topActivity : null;
    }

    /**
     * 1 is portrait, 2 landscape (android.content.res.Configuration).
     */
    public static int orientation() {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Layout editors build views without starting the program: they get the view's context.
     */
    public static void initialiseInEditModeForView(View view) {
        // Sets the context only when none is set, so a started program keeps its application
        // context.
        if (context == null) context = view.getContext().getApplicationContext();
    }

    /**
     * Called once by the application object as the program starts.
     */
    public static void start(android.app.Application application, AppDelegate appDelegate) {
        context = application;
        delegate = appDelegate;
        application.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                topActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old count. Moving between two screens starts the
                // new one before the old one stops (1→2→1), so nothing is posted; coming back
                // after all screens stopped goes 0→1 and posts.
                if (startedActivities++ == 0) {
                    becomingActive = true;
                    NotificationCenter.postNotification(WillEnterForegroundNotification, application, null);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A screen that is resumed again, such as one uncovered by back, becomes the top
                // once more.
                topActivity = activity;
                if (becomingActive) {
                    becomingActive = false;
                    NotificationCenter.postNotification(DidBecomeActiveNotification, application, null);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // A destroyed screen that is no longer on top leaves the current top untouched.
                if (topActivity == activity) topActivity = null;
            }
        });
    }
}
