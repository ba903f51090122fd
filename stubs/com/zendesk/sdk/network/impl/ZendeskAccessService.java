// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): asks the
// Zendesk server for an access token. POST <zendesk url>/access/sdk/anonymous (or /access/sdk/jwt)
// with {"authentication": <identity as JSON>} and the headers Client-Identifier (OAuth client id)
// and Mobile-Sdk-Identifier (app id); the answer {"authentication": {"access_token": ...}} gives
// the token. Runs on a worker thread and reports on the main thread.
package com.zendesk.sdk.network.impl;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendesk.sdk.model.access.AccessToken;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.storage.SdkStorage;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class ZendeskAccessService {

    private final String zendeskUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ZendeskAccessService(String zendeskUrl) {
        this.zendeskUrl = zendeskUrl;
    }

    void getAuthTokenViaMobileSDK(Identity identity, ZendeskCallback<AccessToken> callback) {
        JsonObject body = ZendeskGsonProvider.INSTANCE.getZendeskGson().toJsonTree(identity).getAsJsonObject();
        if (identity instanceof AnonymousIdentity && ((AnonymousIdentity) identity).getSdkGuid() == null) {
            body.addProperty("sdk_guid", SdkStorage.INSTANCE.identity().getUUID());
        }
        requestToken("/access/sdk/anonymous", body, callback);
    }

    void getAuthTokenViaJWT(Identity identity, ZendeskCallback<AccessToken> callback) {
        JsonObject body = ZendeskGsonProvider.INSTANCE.getZendeskGson().toJsonTree(identity).getAsJsonObject();
        requestToken("/access/sdk/jwt", body, callback);
    }

    private void requestToken(final String path, JsonObject authentication, final ZendeskCallback<AccessToken> callback) {
        final JsonObject request = new JsonObject();
        request.add("authentication", authentication);
        final String clientId = ZendeskConfig.INSTANCE.getOauthClientId();
        final String appId = ZendeskConfig.INSTANCE.getApplicationId();

        new Thread(new Runnable() {
            @Override
            public void run() {
                AccessToken token = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(zendeskUrl + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Client-Identifier", clientId);
                    connection.setRequestProperty("Mobile-Sdk-Identifier", appId);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    if (status / 100 != 2) {
                        error = "Access token request failed with HTTP " + status;
                    } else {
                        token = parseToken(read(connection.getInputStream()));
                        if (token == null || token.getAccessToken() == null) {
                            token = null;
                            error = "The access token response holds no token";
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    error = "Access token request failed: " + e.getMessage();
                }
                final AccessToken result = token;
                final String message = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(new ErrorResponseAdapter(message));
                        }
                    }
                });
            }
        }).start();
    }

    private static AccessToken parseToken(String json) {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject() || !root.getAsJsonObject().has("authentication")) {
            return null;
        }
        Gson gson = ZendeskGsonProvider.INSTANCE.getZendeskGson();
        return gson.fromJson(root.getAsJsonObject().get("authentication"), AccessToken.class);
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
