<html>
<body>
<p>Grüße! ${this stays text}</p>
<ex:greet name="${param.user}"/>
</body>
</html>
