// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the one
// Gson of the SDK; JSON names are the lower case, underscore separated field names.
package com.zendesk.sdk.network.impl;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public enum ZendeskGsonProvider {

    INSTANCE;

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public Gson getZendeskGson() {
        return gson;
    }
}
