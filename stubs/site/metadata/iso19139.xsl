<?xml version="1.0" encoding="UTF-8"?>
<!-- The metadata as an ISO 19139 record: its title, abstract and keywords. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:gmd="http://www.isotc211.org/2005/gmd" xmlns:gco="http://www.isotc211.org/2005/gco">
  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/metadata">
    <gmd:MD_Metadata>
      <gmd:identificationInfo><gmd:MD_DataIdentification>
        <gmd:citation><gmd:CI_Citation><gmd:title><gco:CharacterString><xsl:value-of select="dataIdInfo/idCitation/resTitle"/></gco:CharacterString></gmd:title></gmd:CI_Citation></gmd:citation>
        <gmd:abstract><gco:CharacterString><xsl:value-of select="dataIdInfo/idAbs"/></gco:CharacterString></gmd:abstract>
        <gmd:descriptiveKeywords><gmd:MD_Keywords><xsl:for-each select="dataIdInfo/searchKeys/keyword">
          <gmd:keyword><gco:CharacterString><xsl:value-of select="."/></gco:CharacterString></gmd:keyword>
        </xsl:for-each></gmd:MD_Keywords></gmd:descriptiveKeywords>
      </gmd:MD_DataIdentification></gmd:identificationInfo>
    </gmd:MD_Metadata>
  </xsl:template>
</xsl:stylesheet>
