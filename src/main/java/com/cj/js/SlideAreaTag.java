package com.cj.js;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Wraps its body in a div that slides out of view in the given direction when clicked. It shares
 * the page script and counter with ShrinkAreaTag.
 */
public class SlideAreaTag extends BodyTagSupport
{
  /**
   * Must equal ShrinkAreaTag's key, so that the script is written once per page and ids are
   * numbered across both tags.
   */
  private static final String EFFECTSTAG = "fftstgcj2007";
  /**
   * Defaults to "top". dropData restores this default so a pooled instance does not keep an
   * earlier direction.
   */
  private String direction  = "top";
  private String id         = null;
  private String className  = null;
  private String style      = null;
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
  
  /**
   * Stores the evaluated body for doEndTag and clears the buffer so it is not written twice.
   * SKIP_BODY evaluates the body once.
   */
  @Override
  public int doAfterBody() throws JspException
  {
    BodyContent bc = getBodyContent();
    if (bc!=null)
    {
      sBody = bc.getString();
      bc.clearBody();
    }
    return SKIP_BODY;
  }
  
  @Override
  public int doEndTag() throws JspException
  {
    StringBuffer output = new StringBuffer( "" );
    if (sBody == null)
    {
      sBody = "";
    }
    else
    {
      sBody = sBody.trim();
    }

    
    boolean addJava = false;
    // A missing attribute means this is the page's first effect tag: it writes the script and
    // takes index 0.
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
    
    if (id == null)
    {
      // Each untitled tag gets a unique id from the shared index, for example the key followed by
      // "4" for the fifth effect tag. The id is stored in the field, so dropData must clear it.
      id = EFFECTSTAG + (index);
    }

    if (addJava)
    {
      // Whichever tag class comes first supplies the script, so both copies must stay identical.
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
    // The direction reaches cj_slide as addParam inside single quotes. It is lowercased there, and
    // only top, bottom, left or right move the div. Speed 10 gives ten frames from 90 down to 0.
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
      throw new JspException( "Could not write data " + ex.toString() );
    }

    // reset all the vars in case the instance goes in the tag pool
    dropData();

    return EVAL_PAGE;
  }

  @Override
  public void release()
  {
    dropData();
    super.release();
  }
  
  private void dropData()
  {
    this.id         = null;
    this.className  = null;
    this.style      = null;
    // Resets to the default rather than null, matching the field initialiser.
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
    StringBuffer via = new StringBuffer( "" );
    via.append( "\n<script language=\"JavaScript\" type=\"text/javascript\">\n" );
    // cj_clip yields the clip value that shows the whole div, empty for Opera or KHTML agents.
    via.append( "function cj_clip() {return ((window.opera || navigator.userAgent.indexOf('KHTML') > -1)?'':'rect(auto,auto,auto,auto)');}\n" );
    via.append( "function cj_shrink(ref,counter)" );
    via.append( "{var pWidth=Math.floor(ref.offsetWidth*counter/200);" );
    via.append( "var pHeight=Math.floor(ref.offsetHeight*counter/200);" );
    via.append( "ref.style.clip=(counter>=100)?cj_clip():\"rect(\"+(ref.offsetHeight/2-pHeight)+\"px,\"+(ref.offsetWidth/2 + pWidth)+\"px,\"+(ref.offsetHeight/2+pHeight)+\"px,\"+(ref.offsetWidth/2-pWidth)+\"px)\";" );
    via.append( "if(counter<=0){ref.style.display='none';" );
    via.append( "ref.style.clip=cj_clip();}}" );

    via.append( "function doEffect(effect,ref,show,speed,addParam)" );
    via.append( "{if(ref==null) return null;" );
    via.append( "var obj=ref;" );
    via.append( "if(typeof ref==\"string\")" );
    via.append( "{obj=document.getElementById(ref);" );
    via.append( "if(obj==null) return null;}" );
    via.append( "var afterAction=null;");
    // Ignores clicks while a run is active; the flag is cleared when the counter reaches 0 or 100.
    via.append( "if(obj.running==null){" );
    via.append( "obj.running=true;" );
    via.append( "runEffect(effect,obj,speed,show,null,afterAction,addParam);" );   
    via.append( "}}" );
    via.append( "function runEffect(effect,ref,speed,show,currVal,afterAction,addParam)" );
    via.append( "{" );
    via.append( "if(speed==null) speed=5;" );
    via.append( "if(currVal==null)" );
    via.append( "{" );
    via.append( "if(show)" );
    via.append( "{" );
    via.append( "currVal=0;" );
    via.append( "if(ref.style.display=='none')" );
    via.append( "ref.style.display='';" );
    via.append( "}" );
    via.append( "else " );
    via.append( "currVal=100;" );
    via.append( "}" );
    via.append( "else " );
    // Clamping applies only to later frames. The first frame starts at 0 when showing or 100 when
    // hiding.
    via.append( "if(currVal<0) currVal=0; " );
    via.append( "else " );
    via.append( "if(currVal>100) currVal=100;" );
    via.append( "currVal+=(show?1:-1)*speed;" );
    via.append( "if ('shrink'==effect) " );
    via.append( "cj_shrink(ref, currVal); " );
    via.append( "else " );
    via.append( "if ('slide'==effect) cj_slide(ref,currVal,addParam);" );
    //  stop at a 100% or 0% - no need to re-run the effect
    via.append( "if (currVal<=0 || currVal>=100)" );
    via.append( "{ ref.running=null;" );
    via.append( "if (afterAction!=null) afterAction();" );
    via.append( "} " );
    via.append( "else " );
    via.append( "{ setTimeout(function() {" );
    via.append( " runEffect(effect,ref,speed,show,currVal,afterAction,addParam);" );
    via.append( " },50);} }" );
    /* slide in a direction */
    via.append( " function cj_slide(ref,counter,direction)" );
    via.append( "{ direction = direction.toLowerCase();" );
    via.append( "var index='';" );
    via.append( "switch(direction){" );
    via.append( "case 'top': case 'bottom':" );
    via.append( "index='marginTop';break;" );
    via.append( "case 'right': case 'left':" ); 
    via.append( "index='marginLeft'; break;" );
    via.append( "default: return false;}" );
    // cP is the visible fraction: about 0.77 at counter 50, 1 at 100 and 0 at 0.
    via.append( "var cP=Math.pow(Math.sin(Math.PI*counter/200),0.75);" );
    // Captures the starting margin once so it can be restored at 100 and at 0.
    via.append( "if (typeof ref._origmargin == 'undefined') ref._origmargin=ref.style[index];" );
    via.append( "if(counter==100){" );
    via.append( "ref.style.clip=cj_clip();" );
    via.append( "ref.style[index]=ref._origmargin;" );
    via.append( "} else {" );
    via.append( "switch(direction){" );
    // For top, the clip trims (1-cP) of the height from above while an equal negative margin lifts
    // the div. With a height of 100 and cP 0.77, both are 23px.
    via.append( "case 'top': ref.style.clip='rect('+" );
    via.append( "(ref.offsetHeight*(1-cP))+'px,'+" );
    via.append( "ref.offsetWidth+'px,'+ref.offsetHeight+'px,0px)';" );
    via.append( "ref.style.marginTop='-'+(ref.offsetHeight*(1-cP))+'px';" );
    via.append( "break;" );
    via.append( "case 'right':" );
    via.append( "ref.style.clip='rect(0px,'+" );
    via.append( "(ref.offsetWidth*cP)+'px,'+" );
    via.append( "ref.offsetHeight+'px,0px)';" );
    via.append( "ref.style.marginLeft=(ref.offsetWidth*(1-cP))+'px';" );
    via.append( "break;" );
    via.append( "case 'bottom':" );
    via.append( "ref.style.clip='rect(0px,'+ref.offsetWidth+'px,'+ref.offsetHeight*cP+'px,0px)';" );
    via.append( "ref.style.marginTop=(ref.offsetHeight*(1-cP))+'px';" );
    via.append( "break;" );
    via.append( "case 'left':" );
    via.append( "ref.style.clip='rect(0px,'+ref.offsetWidth+'px,'+ref.offsetHeight+'px,'+ref.offsetWidth*(1-cP)+'px)';" );
    via.append( "ref.style.marginLeft='-'+(ref.offsetWidth*(1-cP))+'px';" );
    via.append( "break;} }" );
    // At 0 the div is hidden and its clip and margin restored, so a later show starts from the
    // original layout.
    via.append( " if(counter <= 0){" );
    via.append( "ref.style.display = 'none';" );
    via.append( "ref.style.clip = cj_clip();" );
    via.append( "ref.style[index] = ref._origmargin;" );
    via.append( "}};" );
    via.append( "\n</script>\n" );
    return via.toString();
  }  
}
