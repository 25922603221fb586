package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id result: the id of this installation.
 */
public class InstanceIdResult {
    private final String id;

    InstanceIdResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
