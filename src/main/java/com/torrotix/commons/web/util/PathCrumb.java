package com.torrotix.commons.web.util;

/**
 * One step of a breadcrumb trail: the name shown for the step and the URL it links to.
 */
public class PathCrumb {
    private final String name;
    private final String url;

    /**
     * Both values are stored as given; neither is checked for null.
     */
    public PathCrumb(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
