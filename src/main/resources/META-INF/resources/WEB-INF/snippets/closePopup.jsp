<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<!DOCTYPE html>
<html>
<head><title>Closing</title></head>
<body>
<script type="text/javascript">window.close();</script>
</body>
</html>
