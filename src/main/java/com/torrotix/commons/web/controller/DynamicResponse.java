package com.torrotix.commons.web.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What a task method of the ControllerServlet returns: the response writes itself to the client,
 * for example by forwarding, redirecting or sending content.
 */
public interface DynamicResponse {

    /**
     * Sends this response for the given request.
     */
    void respond(HttpServletRequest request, HttpServletResponse response) throws Exception;
}
