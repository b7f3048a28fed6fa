package com.torrotix.commons.web.tags;

import com.torrotix.commons.web.util.FieldError;
import com.torrotix.commons.web.util.FormErrors;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * JSP tag that renders the field error snippet for its field when the
 * FormErrors posted as the request attribute "errors" contain an error for it.
 */
public class FieldErrorTag implements Tag {
    // Class Members
    private PageContext pageContext;
    private Tag parent;
   
    /**
     * Defaults to 2 when the page does not set colspan.
     */
    private int colspan = 2;
    private String field;
    private String cssClass;

    /**
     * Sets the field name this tag is for.
     * @param field
     */
    public void setfield(String field) {
        this.field = field;
    }
    
    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }
    
    public void setColspan(int colspan) {
    	this.colspan = colspan;
    }
    
    public int doStartTag() throws JspException {
        try {
            ServletRequest request = pageContext.getRequest();
            
            FormErrors errors = (FormErrors) request.getAttribute("errors");
            if (errors != null) {
                FieldError fe = errors.getFieldError(field);
                if (fe != null) {
                    request.setAttribute("field", field);
                    // A missing cssClass is published as an empty string so the snippet never sees
                    // null.
                    request.setAttribute("cssClass", (this.cssClass == null) ? "": this.cssClass);
                    // The snippet reads "field", "cssClass" and "colspan" from request scope, so
                    // all three must be set before the include.
                    request.setAttribute("colspan", this.colspan);
                    pageContext.include("/WEB-INF/snippets/errors/fieldError.jsp");
                }
            }
            
            return SKIP_BODY;
        }
        catch (Exception e) {
            throw new JspException("Error: Exception while writing to client: "
                    + e.getMessage());
        }
    }

    /**
     * returns EVAL_PAGE
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public int doEndTag() {
        return EVAL_PAGE;
    }

    /**
     * This method does nothing.
     */
    public void release() {
    }
    

    // Setters and Getters
    /**
     * Sets the page context.
     * 
     * @param context
     */
    public void setPageContext(PageContext context) {
        this.pageContext = context;
    }

    /**
     * Sets the parent input tag.
     * 
     * @param parent
     */
    public void setParent(Tag parent) {
        this.parent = parent;
    }

    /**
     * Gets the parent input tag.
     * 
     * @return Tag
     */
    public Tag getParent() {
        return this.parent;
    }
    
}
