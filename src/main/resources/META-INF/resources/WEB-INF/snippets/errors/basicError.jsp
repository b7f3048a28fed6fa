<%@ page trimDirectiveWhitespaces="true"
    import="com.torrotix.commons.web.util.FormErrors, com.torrotix.commons.xml.XMLUtils" %>
<div class="<%= XMLUtils.escapeStringAndNull((String) request.getAttribute("cssClass")) %>"><%= XMLUtils.escapeStringAndNull(((FormErrors) request.getAttribute("errors"))
    .getFieldError((String) request.getAttribute("field")).getMessage()) %></div>