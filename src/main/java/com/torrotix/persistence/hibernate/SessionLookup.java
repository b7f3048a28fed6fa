package com.torrotix.persistence.hibernate;

import org.hibernate.Session;

/**
 * Gives the Hibernate session to use on the calling thread; the host application implements it
 * and hands it to WebConfiguration.
 */
public interface SessionLookup {

    /**
     * Each call may return a different session, depending on the calling thread.
     */
    Session getSession();
}
