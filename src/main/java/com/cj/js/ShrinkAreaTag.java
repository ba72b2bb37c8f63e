/*
 * Wraps a JSP custom tag's body in a div that, when clicked, shrinks toward its centre and then
 * hides. The container calls doAfterBody once to capture and clear the body, then calls doEndTag.
 * doEndTag counts effect tags in a page-scope attribute, emits the shared JavaScript only for the
 * first of them, builds the div with its id, class and style, and writes it out. SlideAreaTag uses
 * the same attribute key, so the script appears once per page whichever of the two tags comes
 * first. Per-use fields are reset after each write and on release.
 */
package com.cj.js;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ShrinkAreaTag extends BodyTagSupport
{
  /**
   * Page-scope attribute key holding the Integer index of the last effect tag rendered on this
   * page; SlideAreaTag reads and writes the same key.
   */
  private static final String EFFECTSTAG = "fftstgcj2007";
  private String id         = null;
  private String className  = null;
  private String style      = null;
  /**
   * Body text captured by doAfterBody; null before that and after dropData.
   */
  private String sBody      = null;
  
  public ShrinkAreaTag()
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
      // Clearing the buffer keeps the body from being written on its own, because doEndTag writes
      // it inside the div.
      bc.clearBody();
    }
    // SKIP_BODY stops after this single pass over the body.
    return SKIP_BODY;
  }
  
  @Override
  public int doEndTag() throws JspException
  {
    StringBuffer output = new StringBuffer( "" );
    // An absent body still yields an empty div, so sBody is not null from here on.
    if (sBody == null)
    {
      sBody = "";
    }
    else
    {
      sBody = sBody.trim();
    }

    
    boolean addJava = false;
    // Null means no effect tag has run yet on this page, so this tag emits the script and takes
    // index 0; each later tag stores the previous value plus one.
    Integer index = (Integer)pageContext.getAttribute( EFFECTSTAG, PageContext.PAGE_SCOPE );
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
    
    // Without an explicit id, the key plus the index gives a per-page id; for example, the third
    // effect tag gets the key followed by 2.
    if (id == null)
    {
      id = EFFECTSTAG + (index);
    }

    // Only the page's first effect tag carries the script, so every later div relies on doEffect
    // already being defined above it.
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
    // The click passes the div itself with show=false and speed 10, so the shrink counts down from
    // 100 to 0 in steps of 10.
    output.append(" onClick=\"doEffect('shrink',this,false,10)\"");

    output.append( ">" );
    output.append( sBody );
    output.append( "</div>" );    
    
    try
    {
      pageContext.getOut().write( output.toString() );
    }
    catch( Exception ex )
    {
      // A write failure becomes a JspException whose message includes the cause's text.
      throw new JspException( "Could not write data " + ex.toString() );
    }

    // reset all the vars in case the instance goes in the tag pool
    dropData();

    // EVAL_PAGE lets the rest of the page continue to render.
    return EVAL_PAGE;
  }

  @Override
  public void release()
  {
    // Clearing here too drops any attribute values the handler still holds when the container
    // releases it.
    dropData();
    super.release();
  }
  
  private void dropData()
  {
    this.id         = null;
    this.className  = null;
    this.style      = null;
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
    // cj_clip gives the value used to remove clipping: an empty string for Opera or KHTML user
    // agents, otherwise rect(auto,auto,auto,auto).
    script.append( "function cj_clip() {return ((window.opera || navigator.userAgent.indexOf('KHTML') > -1)?'':'rect(auto,auto,auto,auto)');}\n" );
    script.append( "function cj_shrink(ref,counter)" );
    // cj_shrink keeps a centred rectangle whose half-sizes are counter/200 of the element's size;
    // for a 200 by 100 box at counter 50, pWidth is 50 and pHeight is 25, giving
    // rect(25px,150px,75px,50px).
    script.append( "{var pWidth=Math.floor(ref.offsetWidth*counter/200);" );
    script.append( "var pHeight=Math.floor(ref.offsetHeight*counter/200);" );
    script.append( "ref.style.clip=(counter>=100)?cj_clip():\"rect(\"+(ref.offsetHeight/2-pHeight)+\"px,\"+(ref.offsetWidth/2 + pWidth)+\"px,\"+(ref.offsetHeight/2+pHeight)+\"px,\"+(ref.offsetWidth/2-pWidth)+\"px)\";" );
    // At counter 0 or below, the element is hidden and its clip is reset.
    script.append( "if(counter<=0){ref.style.display='none';" );
    script.append( "ref.style.clip=cj_clip();}}" );

    script.append( "function doEffect(effect,ref,show,speed,addParam)" );
    script.append( "{if(ref==null) return null;" );
    script.append( "var obj=ref;" );
    script.append( "if(typeof ref==\"string\")" );
    script.append( "{obj=document.getElementById(ref);" );
    script.append( "if(obj==null) return null;}" );
    script.append( "var afterAction=null;");
    // The running flag on the element makes clicks during an animation do nothing; runEffect
    // clears it once the counter reaches a bound.
    script.append( "if(obj.running==null){" );
    script.append( "obj.running=true;" );
    script.append( "runEffect(effect,obj,speed,show,null,afterAction,addParam);" );   
    script.append( "}}" );
    script.append( "function runEffect(effect,ref,speed,show,currVal,afterAction,addParam)" );
    script.append( "{" );
    script.append( "if(speed==null) speed=5;" );
    // A first call has currVal null and starts at 0 for show, unhiding the element, or at 100 for
    // hide; later calls clamp the passed value into 0..100.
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
    // With show false and speed 10, the frames draw 90, 80 and so on down to 0, which is ten
    // frames about 50 ms apart.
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
    // Each further frame is scheduled with a closure that carries the current counter forward.
    script.append( "{ setTimeout(function() {" );
    script.append( " runEffect(effect,ref,speed,show,currVal,afterAction,addParam);" );
    script.append( " },50);} }" );
    /* slide in a direction */
    script.append( " function cj_slide(ref,counter,direction)" );
    // Direction is case-insensitive; top and bottom move marginTop, left and right move
    // marginLeft, and any other value returns before the element changes.
    script.append( "{ direction = direction.toLowerCase();" );
    script.append( "var index='';" );
    script.append( "switch(direction){" );
    script.append( "case 'top': case 'bottom':" );
    script.append( "index='marginTop';break;" );
    script.append( "case 'right': case 'left':" ); 
    script.append( "index='marginLeft'; break;" );
    script.append( "default: return false;}" );
    // cP eases from 0 at counter 0 to 1 at counter 100 along a sine curve; at counter 50 it is
    // about 0.77.
    script.append( "var cP=Math.pow(Math.sin(Math.PI*counter/200),0.75);" );
    // The margin is saved on the element's first frame so it can be restored at either end.
    script.append( "if (typeof ref._origmargin == 'undefined') ref._origmargin=ref.style[index];" );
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
    // At 0, the element is hidden and gets back its clip and its saved margin.
    script.append( " if(counter <= 0){" );
    script.append( "ref.style.display = 'none';" );
    script.append( "ref.style.clip = cj_clip();" );
    script.append( "ref.style[index] = ref._origmargin;" );
    script.append( "}};" );
    script.append( "\n</script>\n" );
    return script.toString();
  }  
}
