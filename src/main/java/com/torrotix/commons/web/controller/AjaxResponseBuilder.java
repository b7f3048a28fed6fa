/*
 * Builds a small XML envelope with JDOM and writes it to the servlet response as uncached
 * text/xml. The full send fills a response root with a success flag, then an optional message and
 * an optional result, serializes it compactly into a string, and prints it to the response writer.
 * The two shorter overloads only pass null for the parts they omit.
 */
package com.torrotix.commons.web.controller;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A utility for serializing an ajax response into an HttpServletResponse.
 */
public class AjaxResponseBuilder {
    public static void send(HttpServletResponse response, boolean success, String message, Object result)
    throws IOException {
        Document document = new Document();

        Element rootElement = new Element("response");
        document.setRootElement(rootElement);

        Element successElement = new Element("success");
        successElement.addContent(Boolean.toString(success));
        rootElement.addContent(successElement);

        if (message != null) {
            Element messageElement = new Element("message");
            messageElement.addContent(message);
            rootElement.addContent(messageElement);
        }

        // A JDOM Element or Document result is nested as an element and any other result as text,
        // so send(resp, true, "ok", 5) yields
        // <response><success>true</success><message>ok</message><result>5</result></response>.
        if (result != null) {
            Element resultElement = new Element("result");
            if (result instanceof Element) {
                resultElement.addContent((Element)result);
            }
            else if (result instanceof Document) {
                // A JDOM root element still attached to its Document cannot be added to another
                // parent, so a copy of the root is nested.
                resultElement.addContent((Element) ((Document)result).getRootElement().clone());
            }
            else {
                resultElement.addContent(result.toString());
            }

            rootElement.addContent(resultElement);
        }

        XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat());

        StringWriter writer = new StringWriter();
        outputter.output(document, writer);
        String ajaxResponse = writer.toString();

        // These headers, together with an Expires date of zero, keep browsers and proxies from
        // reusing an earlier ajax answer.
        response.setContentType("text/xml");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        response.getWriter().println(ajaxResponse);
    }

    public static void send(HttpServletResponse response, boolean success)
    throws IOException {
        send(response, success, null, null);
    }

    public static void send(HttpServletResponse response, boolean success, Object result)
    throws IOException {
        send(response, success, null, result);
    }
}
