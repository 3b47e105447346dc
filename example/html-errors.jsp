<%@ page contentType="text/html" %>
<html>
<body>
<p bogus="x">Hello, <%= request.getRemoteUser() %></p>
<blink>old</blink>
<li>not in a list</li>
<div><span>open</div>
</body>
</html>
