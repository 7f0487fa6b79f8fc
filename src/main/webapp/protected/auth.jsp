<%-- Reached only after the container's login: the signed-in user becomes the session's user,
     and the request goes back to the loader with the same query. --%>
<%
session.setAttribute("userid", request.getRemoteUser());
response.sendRedirect("../runLoader?" + request.getQueryString());
%>
