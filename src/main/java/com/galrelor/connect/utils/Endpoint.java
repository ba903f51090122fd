package com.galrelor.connect.utils;

import com.weldaza.fma.util.PropertiesUtils;

/**
 * Server bases of the backend services. Every value comes from the settings
 * (mbo.endpoint.&lt;production|development&gt;.&lt;field&gt;) and ends with '/', since ApiCallUtils and
 * the requests append their relative paths to it; baseHeader is the Basic credential of the token
 * calls.
 */
public enum Endpoint {
    PRODUCTION("production"),
    DEVELOPMENT("development");

    public final String auth;
    public final String connectServer;
    public final String api;
    public final String connect;
    public final String payment;
    public final String engage;
    public final String soap;
    public final String baseHeader;

    Endpoint(String name) {
        auth = read(name, "auth");
        connectServer = read(name, "connectServer");
        api = read(name, "api");
        connect = read(name, "connect");
        payment = read(name, "payment");
        engage = read(name, "engage");
        soap = read(name, "soap");
        baseHeader = read(name, "baseHeader");
    }

    private static String read(String name, String field) {
        return PropertiesUtils.getStringProperty("mbo.endpoint." + name + "." + field);
    }
}
