<%@ page contentType="text/html" pageEncoding="UTF-8" import="java.util.Date" %>
<%@ taglib prefix="ex" uri="/example-tags" %>
<%@ taglib prefix="t" tagdir="/WEB-INF/tags" %>
<html>
<body>
<% String user = request.getParameter("user"); %>
<p>Now: <%= new Date() %></p>
<ex:greet name="${param.user}" greeting="Hi"/>
<t:hello who="<%= user %>" punctuation="?"/>
<p>${ex:str(param.count)}</p>
<jsp:include page="/WEB-INF/jspf/footer.jspf"/>
</body>
</html>
