package com.torrotix.commons.web.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The FormErrors class stores a complete list of the validation errors
 * that occurred with a collection of form fields.
 * 
 */
public class FormErrors
implements Collection<FieldError> {
    // Attributes
    private Map<String, FieldError> field2error;
    private String header;
    
    /**
     * The default constructor.
     */
    public FormErrors() {
        // The no-argument form always starts with this default header text.
        this("Please correct the errors in red below:");
    }

    /**
     * Sets an initial header when the FormErrors
     * instance is created.
     */
    public FormErrors(String header) {
        this.field2error = new HashMap<String, FieldError>();
        this.header = header;
    }
    
    /**
     * Gets the header.
     */
    public String getHeader() {
        return header;
    }

    /**
     * Sets the header.
     */
    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * Includes a form error in to the collection of
     * errors.
     * The pair (fieldName, msg) form the relationship between
     * the field and the message.
     * 
     * @param fieldName  the name of the field in error
     * @param msg        the message to associate to the error
     * 
     */
    public void addFieldError(String fieldName, String msg) {
        addFieldError(new FieldError(fieldName, msg));
    }
    
    /**
     * Adds a field error to the collection of errors
     * @param fieldError The field error that was created
     */
    public void addFieldError(FieldError fieldError) {
        // The map is keyed by field name, so a second error for the same field replaces the first
        // and only one error per field is kept.
        this.field2error.put(fieldError.getFieldName(), fieldError);
    }

    /**
     * Returns a FieldError instance matching the fieldName argument.
     * 
     * @param fieldName  the name of the field to search for an error
     * @return FieldError instance, or null if no field error exists for this field
     */
    public FieldError getFieldError(String fieldName) {
        return this.field2error.get(fieldName);
    }
    
    /**
     * Checks to see if field name is in errored list.
     * @return true if field matches an item in the list.
     */
    public boolean hasFieldError(String fieldName){
    	return this.field2error.containsKey(fieldName);
    }

    /**
     * Indicates if the collection has entries or not
     * 
     * @return boolean, TRUE if empty
     */
    public boolean isEmpty() {
        return this.field2error.isEmpty();
    }

    /**
     * Gets an iterator of FieldError
     * 
     * @return Iterator of FieldError objects
     */
    public Iterator<FieldError> iterator() {
        return this.field2error.values().iterator();
    }
    
    /**
     * @see java.util.Collection#add(java.lang.Object)
     */
    public boolean add(FieldError o) {
        // The values view of a HashMap does not support add, so this and addAll throw
        // UnsupportedOperationException; use addFieldError instead.
        return this.field2error.values().add(o);
    }
    
    /**
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    public boolean addAll(Collection<? extends FieldError> c) {
        return this.field2error.values().addAll(c);
    }
    
    /**
     * @see java.util.Collection#clear()
     */
    public void clear() {
        // clear, remove, removeAll and retainAll act through the values view and therefore also
        // drop the matching map entries.
        this.field2error.values().clear();
    }

    /**
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public boolean contains(Object o) {
        return this.field2error.values().contains(o);
    }
    
    /**
     * @see java.util.Collection#containsAll(java.util.Collection)
     */    
    public boolean containsAll(Collection<?> c) {
        return this.field2error.values().containsAll(c);
    }
    
    /**
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public boolean remove(Object o) {
        return this.field2error.values().remove(o);
    }
    
    /**
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection<?> c) {
        return this.field2error.values().removeAll(c);
    }
    
    /**
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection<?> c) {
        return this.field2error.values().retainAll(c);
    }
    
    /**
     * @see java.util.Collection#size()
     */
    public int size() {
        // The count is of fields in error, because duplicates for a field have already been
        // replaced.
        return this.field2error.size();
    }
    
    /**
     * @see java.util.Collection#toArray()
     */
    public Object[] toArray() {
        return this.field2error.values().toArray();
    }
    
    /**
     * @see java.util.Collection#toArray(T[])
     */
    public <T> T[] toArray(T[] a) {
        return this.field2error.values().toArray(a);
    }
    
    /**
     * convert Collection to list.
     * @return List<FieldError>
     */
    public List<FieldError> toList(){
    	List<FieldError> result = new ArrayList<FieldError>();
    	// The returned list is a new copy in HashMap iteration order, which is not guaranteed to
    	// be stable.
    	for(FieldError error : this.field2error.values()){
    		result.add(error);
    	}
    	return result;
    }
    /**
     * Get the List of field error values.
     * 
     * @return String version
     */
    public String toString() {
        String result = this.getClass().getSimpleName() + ": " + this.size();
        
        for (FieldError error : this.field2error.values()) {
            result += "\n\t" + error.toString();
        }
        
        return result;
    }
}
