<%@ taglib prefix="ex" uri="http://example.com/tags/example" %>
<html>
<body>
<t:hello who="me"/>
<%@ taglib prefix="t" tagdir="/WEB-INF/tags" %>
<ex:greet greeting="Hi"/>
<p>${1 +}</p>
<jsp:include page="/WEB-INF/jspf/footer.jspf">
</body>
</html>
