/*
 * Forwards to a fixed JSP snippet, with attributes only if callers add them.
 */
package com.torrotix.commons.web.controller;

public class ClosePopupResponse extends ForwardResponse {
    public ClosePopupResponse() {
        super("/WEB-INF/snippets/closePopup.jsp");
    }
}
