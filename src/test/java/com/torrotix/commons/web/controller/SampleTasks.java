/*
 * A task class that ControllerServlet dispatches to during the tests. Public methods taking the
 * request and response and returning DynamicResponse are reachable. hidden, subtype and text show
 * what dispatch rejects, by visibility or declared return type. configure fills the shared
 * WebConfig with the task package prefix and the login-related task paths, and getPath supplies
 * the breadcrumb trail through Trailable.
 */
package com.torrotix.commons.web.controller;

import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.util.FormErrors;
import com.torrotix.commons.web.util.PathCrumb;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Tasks of a web application, dispatched by ControllerServlet as /tasks/controller/SampleTasks/...
 */
public class SampleTasks implements Trailable {

    /**
     * What the application sets before ControllerServlet loads. The servlet reads the prefix
     * once per JVM, so every test uses this one.
     */
    public static void configure() {
        WebConfig config = WebConfig.getInstance();
        // The prefix ends in a dot so path segments can be appended as package names; it maps
        // /tasks/controller/SampleTasks to this class.
        config.setTaskPackagePrefix("com.torrotix.commons.web.");
        config.setLoginFormTaskMethod("/tasks/controller/SampleTasks/loginForm");
        config.setLoginTaskMethod("/tasks/controller/SampleTasks/login");
        config.setLogoutTaskMethod("/tasks/controller/SampleTasks/logout");
        config.setPasswordRecoveryTaskMethod("/tasks/controller/SampleTasks/recover");
    }

    /** The same, in a container: the listener web.xml declares runs before the servlet loads. */
    public static class Setup implements ServletContextListener {
        @Override
        public void contextInitialized(ServletContextEvent event) {
            configure();
        }
    }

    public DynamicResponse show(HttpServletRequest request, HttpServletResponse response) {
        FormErrors errors = new FormErrors();
        errors.addFieldError("name", "Name <required>");
        // The forward carries the errors and a fixed Date as request attributes, and stores the
        // name parameter in the session.
        return new ForwardResponse(ControllerServlet.classJspUrl(SampleTasks.class, "show"))
            .addAttr("errors", errors)
            .addAttr("when", new Date(0))
            .addSessionAttr("visitor", request.getParameter("name"));
    }

    public DynamicResponse closePopup(HttpServletRequest request, HttpServletResponse response) {
        return new ClosePopupResponse();
    }

    public DynamicResponse top(HttpServletRequest request, HttpServletResponse response) {
        // The target has no context path; RedirectTopResponse adds it when it builds the URL.
        return new RedirectTopResponse("/tasks/controller/SampleTasks/show").addParam("q", "\"</script>");
    }

    /** Writes its own reply and returns null. */
    @Ajax
    public DynamicResponse ajax(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The reply carries the success flag, the message and this document's root element inside
        // its result element; returning null tells the servlet the response is already written.
        AjaxResponseBuilder.send(response, true, "done", new Document(new Element("count").setText("3")));
        return null;
    }

    /** Ends the session as a logout does; the container then tells its session listeners. */
    public DynamicResponse logout(HttpServletRequest request, HttpServletResponse response) {
        request.getSession().invalidate();
        return null;
    }

    public DynamicResponse fail(HttpServletRequest request, HttpServletResponse response) {
        // Thrown out of the task unhandled; the servlet surfaces it as the root cause of a
        // ServletException.
        throw new IllegalStateException("task failed");
    }

    /**
     * Package-private, so dispatch refuses it even though the signature otherwise matches.
     */
    DynamicResponse hidden(HttpServletRequest request, HttpServletResponse response) {
        return new ClosePopupResponse();
    }

    /**
     * Declared to return ForwardResponse rather than DynamicResponse, which dispatch refuses even
     * though the returned object is a DynamicResponse.
     */
    public ForwardResponse subtype(HttpServletRequest request, HttpServletResponse response) {
        return new ClosePopupResponse();
    }

    /**
     * A String return type does not make a task.
     */
    public String text(HttpServletRequest request, HttpServletResponse response) {
        return "text";
    }

    @Override
    public List<PathCrumb> getPath(HttpServletRequest request) {
        // The second crumb points at this class's own URL, /tasks/controller/SampleTasks, without
        // the context path.
        return Arrays.asList(new PathCrumb("Home", "/"), new PathCrumb("Show", ControllerServlet.classUrl(getClass())));
    }
}
