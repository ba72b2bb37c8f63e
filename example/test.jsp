<%-- The tests' own page, beside the example --%>
<%@ taglib prefix="fx" uri="urn:com.cj.js:effects" %>
<html><body>
<fx:slideArea>first</fx:slideArea>
<fx:shrinkArea>second</fx:shrinkArea>
<fx:shrinkArea>third</fx:shrinkArea>
<fx:shrinkArea id="given" className="c" style="position:absolute;width:80px;height:40px">
  body
</fx:shrinkArea>
<fx:slideArea direction="Left">fifth</fx:slideArea>
<fx:slideArea direction="diagonal">sixth</fx:slideArea>
</body></html>
