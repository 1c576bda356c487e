<%@ include file="/WEB-INF/views/services/catalog-sitemap.jsp" %>
