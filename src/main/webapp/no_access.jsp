<html><head><title>ANNEX</title><link rel="stylesheet" type="text/css" href="style.css"></head>
<body>
<p>User <%= session.getAttribute("userid") %> has no access to this resource.</p>
</body></html>
