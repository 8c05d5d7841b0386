/*
 * Declares the WLM GET requests, each answered as a raw ResponseBody; all except getAllStates are
 * scoped to an organisation code placed in the path.
 */
package com.zensarel.webservice;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * WLM endpoints, relative to R.string.wlm_api_url (no leading "/", or the base path is lost).
 */
public interface EndPointInterfaceWLM {

    // type is one of the Constants.API_WLM_* texts: gifts, washplans, passplans, clubplans, wallet, vaccum.
    @GET("organisations/{org}/items/{type}")
    Call<ResponseBody> getConfigurableItemById(@Path("org") String organisationCode, @Path("type") String type);

    /**
     * Retrofit writes the doubles in their toString form, so a latitude of 30 is sent as 30.0.
     */
    @GET("organisations/{org}/locations")
    Call<ResponseBody> getLocations(@Path("org") String organisationCode, @Query("latitude") double latitude,
                                    @Query("longitude") double longitude);

    /**
     * The location id is a path segment, so Retrofit URL-encodes it before sending.
     */
    @GET("organisations/{org}/locations/{locationId}")
    Call<ResponseBody> getLocation(@Path("org") String organisationCode, @Path("locationId") String locationId);

    @GET("organisations/{org}")
    Call<ResponseBody> getOrganisationSettings(@Path("org") String organisationCode);

    @GET("states")
    Call<ResponseBody> getAllStates();
}
