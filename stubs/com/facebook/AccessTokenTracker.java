// Stand-in for the Facebook Android SDK's AccessTokenTracker: told whenever the current token
// changes. Not the real library.
package com.facebook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    // weak, so a tracker does not keep its activity alive
    private static final List<WeakReference<AccessTokenTracker>> trackers = new ArrayList<>();

    public AccessTokenTracker() {
        trackers.add(new WeakReference<>(this));
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /**
     * This runs at once on every set, even when the token is unchanged; the Facebook SDK tells its
     * trackers only when the token really changes.
     */
    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (WeakReference<AccessTokenTracker> reference : new ArrayList<>(trackers)) {
            AccessTokenTracker tracker = reference.get();
            if (tracker == null) {
                trackers.remove(reference);
            } else {
                tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
            }
        }
    }
}
