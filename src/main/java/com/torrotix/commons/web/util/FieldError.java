package com.torrotix.commons.web.util;

/**
 * A validation error for one form field: the field's name and the message to show for it.
 */
public class FieldError {
    /**
     * Immutable; both values are stored as given, and null is not rejected.
     */
    private final String fieldName;
    private final String message;

    public FieldError(String fieldName, String message) {
        this.fieldName = fieldName;
        this.message = message;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Yields "fieldName: message"; a null name or message prints as the word null.
        return fieldName + ": " + message;
    }
}
