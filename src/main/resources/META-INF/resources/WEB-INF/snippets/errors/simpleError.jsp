<%@ page trimDirectiveWhitespaces="true"
    import="com.torrotix.commons.web.util.FormErrors, com.torrotix.commons.xml.XMLUtils" %>
<% FormErrors errors = (FormErrors) request.getAttribute("errors"); %>
<span class="<%= XMLUtils.escapeStringAndNull((String) request.getAttribute("cssClass")) %>"><%= XMLUtils.escapeStringAndNull(errors.getFieldError((String) request.getAttribute("field")).getMessage()) %></span>
