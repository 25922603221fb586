package com.urbanairship;

import android.util.Log;

import com.urbanairship.z.p;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Urban Airship SDK, which is not served and calls its own servers. It keeps the
 * channel's tags, tag groups and named user, and logs (tag UAirship) each event and change it
 * receives. h() = analytics, m() = push manager, r() = named user.
 */
public class UAirship {
    static final String TAG = "UAirship";
    private static final UAirship instance = new UAirship();

    public static class Analytics {
        public void q(Object event) {
            Log.i(TAG, "event " + event);
        }
    }

    public static class PushManager {
        private final Set<String> tags = new LinkedHashSet<>();
        private final Map<String, Set<String>> tagGroups = new HashMap<>();

        public p C() {
            return new p(tagGroups);
        }

        public void P(Set<String> newTags) {
            tags.clear();
            tags.addAll(newTags);
            Log.i(TAG, "tags " + tags);
        }
    }

    public static class NamedUser {
        private String id;
        private int updates;

        public String v() {
            return id;
        }

        public void y(String id) {
            this.id = id;
        }

        public void t() {
            updates++;
            Log.i(TAG, "named user " + id + " (update " + updates + ")");
        }
    }

    private final Analytics analytics = new Analytics();
    private final PushManager pushManager = new PushManager();
    private final NamedUser namedUser = new NamedUser();

    public static UAirship I() {
        return instance;
    }

    public Analytics h() {
        return analytics;
    }

    public PushManager m() {
        return pushManager;
    }

    public NamedUser r() {
        return namedUser;
    }
}
