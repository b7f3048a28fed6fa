package com.torrotix.commons.web;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WebForm {

    /**
     * @return the name of the attribute that references the session form object.
     */
    String sessionName() default "command";
    
    /**
     * @return the attribute class to assume.
     */
    Class<?> formClass();
}
