package com.torrotix.commons.web.controller;

/**
 * Base of the responses that lead to a URL (forward, redirect, URL as text). It holds the
 * name-value pairs those responses collect before they respond.
 */
public abstract class URLResponse {

    /**
     * A request or session attribute to set: any object under a name.
     */
    protected static class Attr {
        /**
         * Final fields: a collected attribute cannot change before the response applies it. The
         * value may be any object.
         */
        private final String name;
        private final Object value;

        public Attr(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * A query parameter to append to the URL: a string value under a name.
     */
    protected static class Param {
        /**
         * Unlike Attr, the value is a string, as it goes into the URL's query string.
         */
        private final String name;
        private final String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
