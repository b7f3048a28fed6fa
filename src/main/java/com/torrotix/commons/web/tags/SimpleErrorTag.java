package com.torrotix.commons.web.tags;

import com.torrotix.commons.web.util.FieldError;
import com.torrotix.commons.web.util.FormErrors;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * JSP Tag that handles field validation errors. When the field has an error, the simple error
 * snippet is included with the css class "error".
 *
 */
public class SimpleErrorTag
implements Tag {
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
            
            FormErrors errors = (FormErrors) request.getAttribute("errors");
            if (errors != null) {
                FieldError fe = errors.getFieldError(field);
                if (fe != null) {
                    request.setAttribute("field", field);
                    request.setAttribute("cssClass", "error");
                    // Same contract as the other error tags: "field" and "cssClass" must be in
                    // request scope before the snippet is included.
                    pageContext.include("/WEB-INF/snippets/errors/simpleError.jsp");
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
