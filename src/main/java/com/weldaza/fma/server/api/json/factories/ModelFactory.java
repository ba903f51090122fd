package com.weldaza.fma.server.api.json.factories;

import org.json.JSONObject;

/**
 * Builds one model object from its JSON object.
 *
 * @param <T> the model type
 */
public interface ModelFactory<T> {

    /**
     * Callers pass optJSONObject results, which may be null. The factories here return null in
     * that case.
     */
    T create(JSONObject json);
}
