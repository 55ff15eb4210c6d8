/*
 * Declares one Retrofit call that POSTs a data message to the fcm/send path under the client's
 * base URL and returns the parsed response.
 */
package com.quasaza.drivers.conductor.Remote;

import com.quasaza.drivers.conductor.Model.DataMessage;
import com.quasaza.drivers.conductor.Model.FCMResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IFCMService {


    /**
     * These headers go on every request, so callers need no per-call setup for content type or
     * authorization.
     */
    @Headers({

            "Content-Type:application/json",
            "Authorization:key=YOUR_FCM_SERVER_KEY"

    })
    @POST("fcm/send")
    Call<FCMResponse> sendMessage(@Body DataMessage body);

}
