<%@ taglib prefix="ex" uri="http://example.com/tags/example" %>
<%@ taglib prefix="t" tagdir="/WEB-INF/tags" %>
<html><head><link rel="stylesheet" href="style.css"></head>
<body>
<ex:greet name="${param.who}"/>
<t:hello who="you"/>
<% String s = request.getParameter("x"); %>
<a href="page.html">${ex:str(pageContext.request)}</a>
<img src="logo.gif">
<jsp:include page="/WEB-INF/jspf/footer.jspf" flsh="true"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
</body></html>
