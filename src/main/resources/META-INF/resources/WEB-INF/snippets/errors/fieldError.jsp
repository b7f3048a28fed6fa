<%@ page trimDirectiveWhitespaces="true"
    import="com.torrotix.commons.web.util.FormErrors, com.torrotix.commons.xml.XMLUtils" %>
<% FormErrors errors = (FormErrors) request.getAttribute("errors"); %>
<tr class="<%= XMLUtils.escapeStringAndNull((String) request.getAttribute("cssClass")) %>"><td colspan="<%= request.getAttribute("colspan") %>"><%= XMLUtils.escapeStringAndNull(errors.getFieldError((String) request.getAttribute("field")).getMessage()) %></td></tr>
