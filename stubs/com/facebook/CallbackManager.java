// Stand-in for the Facebook Android SDK's CallbackManager. Login here starts no activity of its own
// (LoginManager reports straight to the registered callback), so there is no result to route.
// Not the real library.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
