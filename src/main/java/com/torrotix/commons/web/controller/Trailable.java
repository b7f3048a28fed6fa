/*
 * Declares one method that returns the PathCrumb list for a given request.
 */
package com.torrotix.commons.web.controller;

import com.torrotix.commons.web.util.PathCrumb;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface Trailable {
    
    List<PathCrumb> getPath(HttpServletRequest request);
}
