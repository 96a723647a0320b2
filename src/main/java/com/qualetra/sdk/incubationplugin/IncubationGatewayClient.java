/*
 * Wraps the gateway's five POST endpoints behind plain methods. Each method builds a JSON body,
 * usually a map, puts the game id in the path and enqueues the call, so it returns at once and the
 * result reaches the caller's Retrofit callback. Gson writes the bodies and reads UserCredentials
 * out of the register and login answers; endpoints typed Void carry no response body.
 */
package com.qualetra.sdk.incubationplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Client of the incubation gateway: JSON over HTTP, every request under games/{gameId}/. The
 * gateway URL ends with a slash.
 */
public class IncubationGatewayClient {

    /**
     * Paths have no leading slash, so Retrofit resolves them against the gateway URL's own path;
     * with game id game-1, register posts to games/game-1/register below that base.
     */
    interface GatewayService {
        @POST("games/{gameId}/register")
        Call<UserCredentials> register(@Path("gameId") String gameId, @Body Map<String, Object> body);

        @POST("games/{gameId}/login")
        Call<UserCredentials> login(@Path("gameId") String gameId, @Body Map<String, Object> body);

        @POST("games/{gameId}/events")
        Call<Void> events(@Path("gameId") String gameId, @Body List<TrackingEvent> events);

        @POST("games/{gameId}/receipts")
        Call<Void> validateReceipt(@Path("gameId") String gameId, @Body Map<String, Object> body);

        @POST("games/{gameId}/userAttributes")
        Call<Void> userAttributes(@Path("gameId") String gameId, @Body Map<String, Object> body);
    }

    private final GatewayService service;
    private final String gameId;

    public IncubationGatewayClient(String gatewayUrl, String gameId) {
        this.gameId = gameId;
        // Retrofit's baseUrl throws IllegalArgumentException for a URL that doesn't end with a
        // slash, so a bad gateway URL fails here in the constructor.
        service = new Retrofit.Builder()
                .baseUrl(gatewayUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GatewayService.class);
    }

    public void register(String appVersion, Callback<UserCredentials> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("appVersion", appVersion);
        service.register(gameId, body).enqueue(callback);
    }

    public void login(UserCredentials.User user, String appVersion, Callback<UserCredentials> callback) {
        Map<String, Object> body = new HashMap<>();
        // The User is serialized through its fields, so the body carries platformUserId and
        // password under "user".
        body.put("user", user);
        body.put("appVersion", appVersion);
        service.login(gameId, body).enqueue(callback);
    }

    public void events(List<TrackingEvent> events, Callback<Void> callback) {
        // The list goes out as a bare JSON array of TrackingEvent objects, not wrapped in a map.
        service.events(gameId, events).enqueue(callback);
    }

    public void validateReceipt(String platformUserId, String gameUserId, String productId, String isoCurrencyCode,
                                String receipt, String signature, Callback<Void> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("platformUserId", platformUserId);
        body.put("gameUserId", gameUserId);
        body.put("productId", productId);
        body.put("isoCurrencyCode", isoCurrencyCode);
        body.put("receipt", receipt);
        body.put("signature", signature);
        service.validateReceipt(gameId, body).enqueue(callback);
    }

    public void userAttributes(String platformUserId, List<UserAttributeUpdate> updates, Callback<Void> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("platformUserId", platformUserId);
        body.put("updates", updates);
        service.userAttributes(gameId, body).enqueue(callback);
    }

    /**
     * One changed user attribute.
     */
    public static class UserAttributeUpdate {

        /**
         * Gson writes these private fields by name, so an update reaches the gateway as
         * {"key":"campaign","value":"winter"}.
         */
        private final String key;
        private final Object value;

        public UserAttributeUpdate(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }
}
