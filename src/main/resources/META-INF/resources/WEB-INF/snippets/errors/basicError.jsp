<%@ page trimDirectiveWhitespaces="true"
    import="com.torrotix.commons.web.util.FormErrors, com.torrotix.commons.xml.XMLUtils" %>
<% FormErrors errors = (FormErrors) request.getAttribute("errors"); %>
<div class="<%= XMLUtils.escapeStringAndNull((String) request.getAttribute("cssClass")) %>"><%= XMLUtils.escapeStringAndNull(errors.getFieldError((String) request.getAttribute("field")).getMessage()) %></div>
