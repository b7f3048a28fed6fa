/*
 * Serializes any object to JSON with Gson and sends it as application/json content.
 */
package com.torrotix.commons.web.controller;

import com.google.gson.Gson;

public class JsonResponse extends ContentResponse {
    public JsonResponse(Object content) {
        super("application/json", new Gson().toJson(content));
    }
}
