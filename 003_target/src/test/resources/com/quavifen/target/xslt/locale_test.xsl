<?xml version="1.0" encoding="UTF-8"?>
<!-- Test stylesheet: copies the document and adds Locale and City elements holding those parameters. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="locale"/>
  <xsl:param name="city"/>
  <xsl:template match="/*">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <Locale><xsl:value-of select="$locale"/></Locale>
      <City><xsl:value-of select="$city"/></City>
    </xsl:copy>
  </xsl:template>
  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
