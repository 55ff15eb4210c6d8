/*
 * Issues a GET to a caller-given full URL and returns the body as a String.
 */
package com.quasaza.drivers.conductor.Remote;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface IGoogleAPI {

    @GET
    Call<String> getPath(@Url String url);

}
