<?xml version="1.0" encoding="UTF-8"?>
<!-- An ISO 19139 record rendered as an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:gmd="http://www.isotc211.org/2005/gmd">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/gmd:MD_Metadata">
    <xsl:variable name="id" select="gmd:identificationInfo/gmd:MD_DataIdentification"/>
    <html><body>
      <h1><xsl:value-of select="normalize-space($id/gmd:citation/gmd:CI_Citation/gmd:title)"/></h1>
      <p><xsl:value-of select="normalize-space($id/gmd:abstract)"/></p>
      <ul><xsl:for-each select="$id/gmd:descriptiveKeywords/gmd:MD_Keywords/gmd:keyword">
        <li><xsl:value-of select="normalize-space(.)"/></li>
      </xsl:for-each></ul>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
