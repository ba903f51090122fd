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

    private static final String LOCAL_SERVER = "http://localhost:8089/";

    public final String auth;
    public final String connectServer;
    public final String api;
    public final String connect;
    public final String payment;
    public final String engage;
    public final String soap;
    public final String baseHeader;

    Endpoint(String name) {
        auth = read(name, "auth", LOCAL_SERVER + "auth/");
        connectServer = read(name, "connectServer", LOCAL_SERVER + "connect-server/");
        api = read(name, "api", LOCAL_SERVER + "api/");
        connect = read(name, "connect", LOCAL_SERVER + "connect/");
        payment = read(name, "payment", LOCAL_SERVER + "payment/");
        engage = read(name, "engage", LOCAL_SERVER + "engage/");
        soap = read(name, "soap", LOCAL_SERVER + "soap/");
        baseHeader = read(name, "baseHeader", "Zm1hOmZtYQ==");
    }

    private static String read(String name, String field, String defaultValue) {
        return PropertiesUtils.getStringProperty("mbo.endpoint." + name + "." + field, defaultValue);
    }
}
