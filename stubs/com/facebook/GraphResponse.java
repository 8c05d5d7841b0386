// Stand-in for the Facebook Android SDK's GraphResponse (opaque to the app). Not the real library.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
