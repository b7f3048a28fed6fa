package com.torrotix.persistence.hibernate;

import java.io.Serializable;

/**
 * Base of the host application's persistent entities.
 *
 * @param <T> the type of the identifier.
 */
public abstract class AbstractEntity<T extends Serializable> {

    /**
     * The identifier, or null while the entity has not been saved.
     */
    public abstract T getId();
}
