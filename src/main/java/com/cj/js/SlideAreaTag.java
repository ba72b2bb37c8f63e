/*
 * Renders a JSP custom tag's body inside a div that, when clicked, slides out of view in a chosen
 * direction and then hides. doAfterBody captures and clears the body once. doEndTag then updates a
 * page-scope effect counter, prepends the shared JavaScript only when it is the page's first
 * effect tag, and writes the div with an onClick that passes the direction to the script.
 * ShrinkAreaTag shares the same counter key and script, so the two kinds of tag can be mixed on
 * one page. Fields, including the direction, return to their defaults after every write and on
 * release.
 */
package com.cj.js;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SlideAreaTag extends BodyTagSupport
{
  /**
   * Page-scope attribute key for the Integer index of the last effect tag on this page, shared
   * with ShrinkAreaTag.
   */
  private static final String EFFECTSTAG = "fftstgcj2007";
  /**
   * Slide direction handed to the client script; it defaults to top and dropData sets it back to
   * top.
   */
  private String direction  = "top";
  private String id         = null;
  private String className  = null;
  private String style      = null;
  /**
   * Body text captured by doAfterBody; null until then and again after dropData.
   */
  private String sBody      = null;
  
  public SlideAreaTag()
  {
    super();
  }
  
  public void setId( String id )
  {
    this.id = id;
  }
  
  public String getId()
  {
    return this.id;
  }
  
  public void setDirection( String direction )
  {
    this.direction = direction;
  }
  
  public String getDirection()
  {
    return this.direction;
  }
  
  public void setClassName( String className )
  {
    this.className = className;
  }
  
  public String getClassName()
  {
    return this.className;
  }
  
  public void setStyle( String style )
  {
    this.style = style;
  }
  
  public String getStyle()
  {
    return this.style;
  }
  
  @Override
  public int doAfterBody() throws JspException
  {
    BodyContent bc = getBodyContent();
    if (bc!=null)
    {
      sBody = bc.getString();
      // The buffer is cleared so the body appears only once, inside the div that doEndTag writes.
      bc.clearBody();
    }
    // SKIP_BODY ends body processing after this one evaluation.
    return SKIP_BODY;
  }
  
  @Override
  public int doEndTag() throws JspException
  {
    StringBuffer output = new StringBuffer( "" );
    // A missing body becomes an empty string, so the div is still written.
    if (sBody == null)
    {
      sBody = "";
    }
    else
    {
      sBody = sBody.trim();
    }

    
    boolean addJava = false;
    Integer index = (Integer)pageContext.getAttribute( EFFECTSTAG, PageContext.PAGE_SCOPE );
    // No stored index means this is the first effect tag on the page: it takes index 0 and emits
    // the script; later tags store the previous index plus one.
    if (index == null)
    {
      addJava = true;
      index = new Integer( 0 );
    }
    else
    {
      // not the first effect tag on this page, so just count it
      index = new Integer( index.intValue() + 1 );
    }
    pageContext.setAttribute( EFFECTSTAG, index, PageContext.PAGE_SCOPE );
    
    if (id == null)
    {
      // A generated id, the key followed by the index, differs for each effect tag on the page;
      // the first gets the key followed by 0.
      id = EFFECTSTAG + (index);
    }

    // Later tags skip the script and depend on the first tag's copy appearing earlier in the page.
    if (addJava)
    {
      output.append( getJavaScript() );
    }
    output.append( "<div" );
    if (id != null)
    {
      /*
       * write out the id attribute for this tag
       */
      output.append( " id=\"" + id + "\"" );
    }            
    if (className != null)
    {
      /*
       * Write out the class attribute for the div tag
       * if this has been specified
       */
      output.append( " class=\"" + className + "\"" );
    }
    if (style != null)
    {
      /*
       * Write out the style attribute for the div tag
       * if this has been specified
       */
      output.append( " style=\"" + style + "\"" );
    }
    // The direction goes in single quotes as doEffect's fifth argument, which runEffect hands to
    // cj_slide; show false and speed 10 slide the element out over ten frames.
    output.append( " onClick=\"doEffect('slide',this,false,10,'" + direction + "')\"" );


    output.append( ">" );
    output.append( sBody );
    output.append( "</div>" );    
    
    try
    {
      pageContext.getOut().write( output.toString() );
    }
    catch( Exception ex )
    {
      // Any failure while writing is rethrown as a JspException that includes the cause's text.
      throw new JspException( "Could not write data " + ex.toString() );
    }

    // reset all the vars in case the instance goes in the tag pool
    dropData();

    // EVAL_PAGE continues rendering the rest of the page.
    return EVAL_PAGE;
  }

  @Override
  public void release()
  {
    // Resetting here also drops values held when the container releases the handler.
    dropData();
    super.release();
  }
  
  private void dropData()
  {
    this.id         = null;
    this.className  = null;
    this.style      = null;
    this.direction  = "top";
    this.sBody      = null;
  }
  
  /**
   * Load the main javascript that runs the div effects into
   * this JSP.  This should only be added once on a single page.
   * @return The javascript.
   */  
  private String getJavaScript()
  {
    StringBuffer script = new StringBuffer( "" );
    script.append( "\n<script language=\"JavaScript\" type=\"text/javascript\">\n" );
    // cj_clip returns an empty string for Opera or KHTML user agents, otherwise
    // rect(auto,auto,auto,auto); both are used to lift clipping.
    script.append( "function cj_clip() {return ((window.opera || navigator.userAgent.indexOf('KHTML') > -1)?'':'rect(auto,auto,auto,auto)');}\n" );
    script.append( "function cj_shrink(ref,counter)" );
    // cj_shrink clips to a centred box whose half-width and half-height are counter/200 of the
    // element's size, hiding the element at 0.
    script.append( "{var pWidth=Math.floor(ref.offsetWidth*counter/200);" );
    script.append( "var pHeight=Math.floor(ref.offsetHeight*counter/200);" );
    script.append( "ref.style.clip=(counter>=100)?cj_clip():\"rect(\"+(ref.offsetHeight/2-pHeight)+\"px,\"+(ref.offsetWidth/2 + pWidth)+\"px,\"+(ref.offsetHeight/2+pHeight)+\"px,\"+(ref.offsetWidth/2-pWidth)+\"px)\";" );
    script.append( "if(counter<=0){ref.style.display='none';" );
    script.append( "ref.style.clip=cj_clip();}}" );

    script.append( "function doEffect(effect,ref,show,speed,addParam)" );
    script.append( "{if(ref==null) return null;" );
    script.append( "var obj=ref;" );
    script.append( "if(typeof ref==\"string\")" );
    script.append( "{obj=document.getElementById(ref);" );
    script.append( "if(obj==null) return null;}" );
    script.append( "var afterAction=null;");
    // Clicks while running is set are ignored, so one animation runs per element at a time.
    script.append( "if(obj.running==null){" );
    script.append( "obj.running=true;" );
    script.append( "runEffect(effect,obj,speed,show,null,afterAction,addParam);" );   
    script.append( "}}" );
    script.append( "function runEffect(effect,ref,speed,show,currVal,afterAction,addParam)" );
    script.append( "{" );
    script.append( "if(speed==null) speed=5;" );
    // On the first call currVal starts at 100 when hiding, or at 0 when showing, in which case a
    // hidden element is made visible first; later calls clamp it to 0..100.
    script.append( "if(currVal==null)" );
    script.append( "{" );
    script.append( "if(show)" );
    script.append( "{" );
    script.append( "currVal=0;" );
    script.append( "if(ref.style.display=='none')" );
    script.append( "ref.style.display='';" );
    script.append( "}" );
    script.append( "else " );
    script.append( "currVal=100;" );
    script.append( "}" );
    script.append( "else " );
    script.append( "if(currVal<0) currVal=0; " );
    script.append( "else " );
    script.append( "if(currVal>100) currVal=100;" );
    // Each frame moves the counter by speed, for example 100 to 90 on the first hide frame at
    // speed 10.
    script.append( "currVal+=(show?1:-1)*speed;" );
    script.append( "if ('shrink'==effect) " );
    script.append( "cj_shrink(ref, currVal); " );
    script.append( "else " );
    script.append( "if ('slide'==effect) cj_slide(ref,currVal,addParam);" );
    //  stop at a 100% or 0% - no need to re-run the effect
    script.append( "if (currVal<=0 || currVal>=100)" );
    script.append( "{ ref.running=null;" );
    script.append( "if (afterAction!=null) afterAction();" );
    script.append( "} " );
    script.append( "else " );
    // Until a bound is reached, the next frame runs 50 ms later with the updated counter.
    script.append( "{ setTimeout(function() {" );
    script.append( " runEffect(effect,ref,speed,show,currVal,afterAction,addParam);" );
    script.append( " },50);} }" );
    /* slide in a direction */
    script.append( " function cj_slide(ref,counter,direction)" );
    script.append( "{ direction = direction.toLowerCase();" );
    script.append( "var index='';" );
    script.append( "switch(direction){" );
    script.append( "case 'top': case 'bottom':" );
    script.append( "index='marginTop';break;" );
    script.append( "case 'right': case 'left':" ); 
    script.append( "index='marginLeft'; break;" );
    script.append( "default: return false;}" );
    // For a top slide of a 100px-high element at counter 50, cP is about 0.77, so roughly the top
    // 23px are clipped and marginTop becomes -23px.
    script.append( "var cP=Math.pow(Math.sin(Math.PI*counter/200),0.75);" );
    // The original margin is captured once, on the first frame, and restored at 100 and at 0.
    script.append( "if (typeof ref._origmargin == 'undefined') ref._origmargin=ref.style[index];" );
    // At exactly 100, the clip and margin are restored rather than computed.
    script.append( "if(counter==100){" );
    script.append( "ref.style.clip=cj_clip();" );
    script.append( "ref.style[index]=ref._origmargin;" );
    script.append( "} else {" );
    script.append( "switch(direction){" );
    script.append( "case 'top': ref.style.clip='rect('+" );
    script.append( "(ref.offsetHeight*(1-cP))+'px,'+" );
    script.append( "ref.offsetWidth+'px,'+ref.offsetHeight+'px,0px)';" );
    script.append( "ref.style.marginTop='-'+(ref.offsetHeight*(1-cP))+'px';" );
    script.append( "break;" );
    // Right clips the width to width times cP and pushes the box right by the rest; bottom and
    // left mirror top and right.
    script.append( "case 'right':" );
    script.append( "ref.style.clip='rect(0px,'+" );
    script.append( "(ref.offsetWidth*cP)+'px,'+" );
    script.append( "ref.offsetHeight+'px,0px)';" );
    script.append( "ref.style.marginLeft=(ref.offsetWidth*(1-cP))+'px';" );
    script.append( "break;" );
    script.append( "case 'bottom':" );
    script.append( "ref.style.clip='rect(0px,'+ref.offsetWidth+'px,'+ref.offsetHeight*cP+'px,0px)';" );
    script.append( "ref.style.marginTop=(ref.offsetHeight*(1-cP))+'px';" );
    script.append( "break;" );
    script.append( "case 'left':" );
    script.append( "ref.style.clip='rect(0px,'+ref.offsetWidth+'px,'+ref.offsetHeight+'px,'+ref.offsetWidth*(1-cP)+'px)';" );
    script.append( "ref.style.marginLeft='-'+(ref.offsetWidth*(1-cP))+'px';" );
    script.append( "break;} }" );
    // Once the counter reaches 0, the element is hidden and its clip and saved margin are put
    // back.
    script.append( " if(counter <= 0){" );
    script.append( "ref.style.display = 'none';" );
    script.append( "ref.style.clip = cj_clip();" );
    script.append( "ref.style[index] = ref._origmargin;" );
    script.append( "}};" );
    script.append( "\n</script>\n" );
    return script.toString();
  }  
}
