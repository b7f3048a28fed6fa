<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="org.apache.commons.lang.StringEscapeUtils" %>
<% String url = (String) request.getAttribute("redirect2Url"); %>
<!DOCTYPE html>
<html>
<head><title>Redirecting</title></head>
<body>
<script type="text/javascript">top.location.href = "<%= StringEscapeUtils.escapeJavaScript(url) %>";</script>
<p>Continue to <a href="<%= StringEscapeUtils.escapeHtml(url) %>" target="_top"><%= StringEscapeUtils.escapeHtml(url) %></a>.</p>
</body>
</html>
