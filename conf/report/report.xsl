<?xml version="1.0" encoding="UTF-8"?>
<!-- Plain HTML view of the XML reports written by script/PushToS3, LoadTests, SearchEngineLoadTests
     (report.file) and script/PartAtomElementCounter (stats.file): every element as a nested list item. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><head><title>Report</title></head><body><ul><xsl:apply-templates select="*"/></ul></body></html>
  </xsl:template>
  <xsl:template match="*">
    <li><b><xsl:value-of select="name()"/></b>
      <xsl:for-each select="@*"> <xsl:value-of select="name()"/>=<xsl:value-of select="."/></xsl:for-each>
      <xsl:if test="normalize-space(text())"> : <xsl:value-of select="normalize-space(text())"/></xsl:if>
      <xsl:if test="*"><ul><xsl:apply-templates select="*"/></ul></xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
