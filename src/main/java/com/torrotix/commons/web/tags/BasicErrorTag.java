package com.torrotix.commons.web.tags;

import com.torrotix.commons.web.util.FieldError;
import com.torrotix.commons.web.util.FormErrors;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * JSP Tag that handles field validation errors. When the field has an error, the basic error
 * snippet is included with the css class "error".
 * 
 */
public class BasicErrorTag implements javax.servlet.jsp.tagext.Tag {
    // Fields
    private PageContext pageContext;
    private Tag parent;
    
    private String field;

    /**
     * Sets the field name this tag is for.
     * @param field
     */
    public void setfield(String field) {
        this.field = field;
    }

    public int doStartTag() throws JspException {
        try {
            ServletRequest request = pageContext.getRequest();
            
            // The FormErrors instance is looked up by the fixed request attribute name "errors";
            // with no such attribute the tag renders nothing.
            FormErrors errors = (FormErrors) request.getAttribute("errors");
            if (errors != null) {
                FieldError fe = errors.getFieldError(field);
                if (fe != null) {
                    // The included snippet reads "field" and "cssClass" from request scope, so
                    // both must be set before the include; they stay on the request after this tag
                    // ends.
                    request.setAttribute("field", field);
                    request.setAttribute("cssClass", "error");
                    pageContext.include("/WEB-INF/snippets/errors/basicError.jsp");
                }
            }
            
            return SKIP_BODY;
        }
        catch (Exception e) {
            // Any failure, including one thrown by the included snippet, surfaces as a
            // JspException carrying only the message text.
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

    public void release() {
    }
    

    // Setters and Getters
    /**
     * Sets the page context.
     * 
     * @param context
     */
    @Override
    public void setPageContext(PageContext context) {
        this.pageContext = context;
    }

    /**
     * Sets the parent input tag.
     * 
     * @param parent
     */
    @Override
    public void setParent(Tag parent) {
        this.parent = parent;
    }

    /**
     * Gets the parent input tag.
     * 
     * @return Tag
     */
    @Override
    public Tag getParent() {
        return this.parent;
    }

}
