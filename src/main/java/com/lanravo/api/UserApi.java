/*
 * Declares the signed-in user's endpoints: reading the user, checking a user in by id, and reading
 * a deferred friend tournament as a match code and id.
 */
package com.lanravo.api;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface UserApi {

    /** An empty JSON body, for calls that send nothing. */
    class DummyRequest {
    }

    class DeferredTournamentResponse {
        /**
         * Named after the response's JSON keys, so the converter fills them by name.
         */
        public String match_code;
        public String match_id;
    }

    @GET("/user")
    void getUser(Callback<com.lanravo.model.User> callback);

    @POST("/users/{id}/checkin")
    void userCheckin(@Path("id") long id, @Body DummyRequest request, Callback<Response> callback);

    @GET("/user/deferred-friend-tournament")
    void getUserDeferredFriendTournament(Callback<DeferredTournamentResponse> callback);
}
