package com.urbanairship.z;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Urban Airship's tag group editor (see UAirship): f sets a group to one tag (none for
 * ""), g sets a group's tags, c applies the edits.
 */
public class p {
    private final Map<String, Set<String>> groups;
    private final Map<String, Set<String>> edits = new HashMap<>();

    public p(Map<String, Set<String>> groups) {
        this.groups = groups;
    }

    public p f(String group, String tag) {
        Set<String> tags = new LinkedHashSet<>();
        if (!tag.isEmpty()) tags.add(tag);
        edits.put(group, tags);
        return this;
    }

    public p g(String group, Set<String> tags) {
        edits.put(group, new LinkedHashSet<>(tags));
        return this;
    }

    public void c() {
        for (Map.Entry<String, Set<String>> edit : edits.entrySet()) {
            if (edit.getValue().isEmpty()) groups.remove(edit.getKey());
            else groups.put(edit.getKey(), edit.getValue());
        }
        Log.i("UAirship", "tag groups " + groups);
    }
}
