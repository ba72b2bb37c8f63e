<%@ taglib prefix="fx" uri="urn:com.cj.js:effects" %>
<html>
<head><title>Effect tags example</title></head>
<body>
<p>Click a box to hide it. <a href="#" onclick="doEffect('shrink','shrinkBox',true,10);return false;">Show the shrinking box again</a></p>
<fx:shrinkArea id="shrinkBox" className="box" style="position:absolute;top:60px;left:20px;width:200px;height:120px;background:#9cf;">
  Click me: I shrink toward my centre.
</fx:shrinkArea>
<fx:slideArea direction="left" style="position:absolute;top:60px;left:260px;width:200px;height:120px;background:#fc9;">
  Click me: I slide out to the left.
</fx:slideArea>
</body>
</html>
