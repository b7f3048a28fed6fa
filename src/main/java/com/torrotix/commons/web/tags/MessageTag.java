package com.torrotix.commons.web.tags;

import com.torrotix.commons.web.util.FieldError;
import com.torrotix.commons.web.util.FormErrors;
import com.torrotix.commons.xml.XMLUtils;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * A JSP tag that produces plain HTML output for a single error message.
 * The error is obtained from FormErrors, which should have been posted
 * to request scope as the attribute "errors".
 *
 * @see FormErrors
 */
public class MessageTag implements Tag {
    // Class Members
    private PageContext pageContext;
    private Tag parent;
   
    private String field;
    private String cssClass;
    
    /**
     * Sets the field name this tag is for.
     * @param field
     */
    public void setField(String field) {
        this.field = field;
    }
    
    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }
    
    /**
     * Writes the message directly instead of including a snippet; with no "errors" attribute or no
     * error for the field, nothing is written.
     */
    public int doStartTag() throws JspException {
        try {
            ServletRequest request = pageContext.getRequest();
            
            FormErrors errors = (FormErrors) request.getAttribute("errors");
            if (errors != null) {
                FieldError fe = errors.getFieldError(field);
                if (fe != null) {
                	if (cssClass != null) {
                		// Both the class name and the message are XML-escaped before output; the
                		// span is emitted only when cssClass is set, and the opening and closing
                		// checks must stay matched.
                		pageContext.getOut().print("<span class=\""+ XMLUtils.escapeStringAndNull(cssClass) + "\">");
                	}
                	
                	pageContext.getOut().print(XMLUtils.escapeStringAndNull(fe.getMessage()));
                    
                    if (cssClass != null) {
                    	pageContext.getOut().print("</span>");
                	}
                }
            }
            
            return SKIP_BODY;
        }
        catch (Exception e) {
            // No separator is placed between this text and the exception message.
            throw new JspException("Error: Exception while writing to client"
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
