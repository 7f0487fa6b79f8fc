<%-- The search page: keeps the nodes given as nodeid as a new search domain of the session,
     and shows the search applet on that domain. --%>
<%@ page import="java.util.ArrayList, java.util.Arrays" %>
<%
String[] nodes = request.getParameterValues("nodeid");
String domainId = Long.toString(System.nanoTime());
session.setAttribute("domainTopNodes" + domainId, new ArrayList(Arrays.asList(nodes == null ? new String[0] : nodes)));
%>
<html><head><title>ANNEX search</title><link rel="stylesheet" type="text/css" href="style.css"></head>
<body>
<applet code="mpi.annex.search.SearchApplet" archive="annex-applet.jar" width="950" height="700">
<param name="sessionId" value="<%= session.getId() %>">
<param name="domainId" value="<%= domainId %>">
</applet>
</body></html>
