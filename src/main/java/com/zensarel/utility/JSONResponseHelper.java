/*
 * Filters a state list received as JSON down to the entries the screens can use.
 */
package com.zensarel.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponseHelper {

    /**
     * Keeps the WLM states whose country the app handles (USA or Canada) and that have a name and a
     * state code, in the order received.
     */
    public static JSONArray filterStates(JSONArray states) throws JSONException {
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < states.length(); i++) {
            JSONObject state = states.getJSONObject(i);
            // optString returns "" for a missing key, so entries without Country, State or
            // Statecode are dropped; matching is exact and case-sensitive, so "usa" is dropped
            // too.
            String country = state.optString("Country");
            if ((country.equals("USA") || country.equals("Canada"))
                    && !state.optString("State").equals("") && !state.optString("Statecode").equals("")) {
                filtered.put(state);
            }
        }
        return filtered;
    }
}
