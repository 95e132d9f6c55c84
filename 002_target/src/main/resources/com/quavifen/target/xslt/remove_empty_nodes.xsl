<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the document less each element that has no child element, no text other than white space, and no attribute. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
  <xsl:template match="*[not(*) and not(@*) and not(normalize-space())]"/>
</xsl:stylesheet>
