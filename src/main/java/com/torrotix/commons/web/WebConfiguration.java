/*
 * Holds one process-wide SessionLookup in a lazily created singleton; getSessionLookup returns
 * null until setSessionLookup has been called.
 */
package com.torrotix.commons.web;

import com.torrotix.persistence.hibernate.SessionLookup;

public class WebConfiguration {
    private static WebConfiguration instance;
    
    public static WebConfiguration getInstance() {
        if (instance == null) {
            instance = new WebConfiguration();
        }
        return instance;
    }

    /**
     * Shared by every caller of getInstance, so a later set replaces it for all.
     */
    private SessionLookup sessionLookup;
    
    private WebConfiguration() {
    }

    public SessionLookup getSessionLookup() {
        return this.sessionLookup;
    }

    public void setSessionLookup(SessionLookup lookup) {
        this.sessionLookup = lookup;
    }
}
