<%@ tag body-content="scriptless" description="Says hello." %>
<%@ attribute name="who" required="true" %>
<%@ attribute name="punctuation" %>
Hello, ${who}${empty punctuation ? '!' : punctuation}
<jsp:doBody/>
