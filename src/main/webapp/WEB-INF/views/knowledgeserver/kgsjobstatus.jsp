<%@ include file="/WEB-INF/views/knowledgeserver/text.jspf" %><%@ include file="/WEB-INF/page.jspf" %>
