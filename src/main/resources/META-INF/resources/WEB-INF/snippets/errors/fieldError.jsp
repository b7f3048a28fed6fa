<%@ page trimDirectiveWhitespaces="true"
    import="com.torrotix.commons.web.util.FormErrors, com.torrotix.commons.xml.XMLUtils" %>
<tr class="<%= XMLUtils.escapeStringAndNull((String) request.getAttribute("cssClass")) %>"><td colspan="<%= request.getAttribute("colspan") %>"><%= XMLUtils.escapeStringAndNull(((FormErrors) request.getAttribute("errors"))
    .getFieldError((String) request.getAttribute("field")).getMessage()) %></td></tr>