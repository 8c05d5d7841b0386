/*
 * Declares the DRB requests as Retrofit calls that all yield the raw ResponseBody, so parsing is
 * left to the caller. Every path is ".", so the methods differ only in HTTP verb, in which query
 * names they declare and in whether a HashMap is sent as the body; choosing a method mostly
 * chooses the verb.
 */
package com.zensarel.webservice;

import java.util.HashMap;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * DRB endpoints. The caller hands the full request URL and the verb to APIFactoryDRB, which sends
 * the request to exactly that URL, so the paths here are only ".". The String parameters repeat
 * what is already in that URL; Retrofit needs an annotation on each, and the @Query values are
 * dropped when the factory puts the caller's URL back.
 */
public interface EndPointInterfaceDRB {

    @GET(".")
    Call<ResponseBody> getItems();

    @GET(".")
    Call<ResponseBody> getWalletBalance(@Query("prepaidCode") String prepaidCode);

    @GET(".")
    Call<ResponseBody> getPermanentCustomerInfo(@Query("customerCode") String customerCode);

    /**
     * Both values become query parameters in declaration order, customerCode first and then
     * lastName.
     */
    @GET(".")
    Call<ResponseBody> getCustomerInfo(@Query("customerCode") String customerCode, @Query("lastName") String lastName);

    /**
     * updateCustomerInfo and salesPost are both POSTs with a map body; only the URL the caller
     * gives the factory tells them apart.
     */
    @POST(".")
    Call<ResponseBody> updateCustomerInfo(@Body HashMap<String, Object> body);

    @PUT(".")
    Call<ResponseBody> createCustomer(@Body HashMap<String, Object> body);

    // Used for both DELETE /sale and DELETE /passplan; both carry a JSON body.
    @HTTP(method = "DELETE", path = ".", hasBody = true)
    Call<ResponseBody> cancelPassPlan(@Body HashMap<String, Object> body);

    @PATCH(".")
    Call<ResponseBody> updateCreditCard(@Body HashMap<String, Object> body);

    /**
     * Uses the same query name, code, as getClubPlanLookUpInfo, but the second value is the card's
     * last four digits instead of a last name.
     */
    @GET(".")
    Call<ResponseBody> getPassPlanLookUpInfo(@Query("code") String code, @Query("cardLast4") String cardLast4);

    @GET(".")
    Call<ResponseBody> getClubPlanLookUpInfo(@Query("code") String code, @Query("lastName") String lastName);

    @PUT(".")
    Call<ResponseBody> salesPut(@Body HashMap<String, Object> body);

    @POST(".")
    Call<ResponseBody> salesPost(@Body HashMap<String, Object> body);

    @PATCH(".")
    Call<ResponseBody> changePassPlan(@Body HashMap<String, Object> body);

    @GET(".")
    Call<ResponseBody> getCustomerClubPlan(@Query("customerId") String customerId);

    @GET(".")
    Call<ResponseBody> getCustomerPassPlan(@Query("customerId") String customerId);
}
