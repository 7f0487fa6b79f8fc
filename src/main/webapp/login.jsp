<html><head><title>ANNEX login</title><link rel="stylesheet" type="text/css" href="style.css"></head>
<body>
<form action="runVerifyUser" method="post">
<p>Name: <input type="text" name="Name"></p>
<p>Password: <input type="password" name="Password"></p>
<input type="hidden" name="goto" value="<%= request.getParameter("goto") == null ? "index.html" : request.getParameter("goto").replace("\"", "&quot;") %>">
<input type="submit" value="Log in">
</form>
</body></html>
