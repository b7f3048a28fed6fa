package com.torrotix.commons.web;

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
