<%@ include file="/WEB-INF/views/streamserver/links.jspf" %><%@ include file="/WEB-INF/page.jspf" %>
