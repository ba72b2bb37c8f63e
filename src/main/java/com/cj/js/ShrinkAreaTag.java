package com.cj.js;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Wraps its body in a div that shrinks toward its centre and hides when clicked. The first effect
 * tag on a page also writes the shared script.
 */
public class ShrinkAreaTag extends BodyTagSupport
{
  /**
   * This page-scope key is shared with SlideAreaTag. Its presence means the script is already on
   * the page, its value is the index of the latest effect tag, and it prefixes generated ids.
   */
  private static final String EFFECTSTAG = "fftstgcj2007";
  private String id         = null;
  private String className  = null;
  private String style      = null;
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
  
  /**
   * Stores the evaluated body for doEndTag and clears the buffer so the body is not written twice.
   * SKIP_BODY means the body is evaluated only once.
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
    // The first effect tag of either class finds no attribute, writes the script and takes index
    // 0. Later tags take 1, 2 and so on.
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
      // Generated ids are unique per page: the third effect tag without an id gets the key
      // followed by "2". The generated id is stored in the field, so dropData must clear it before
      // reuse.
      id = EFFECTSTAG + (index);
    }

    if (addJava)
    {
      // Only the first tag's copy is written, so this script must match the one in SlideAreaTag.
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
    // Hides at speed 10. The counter runs 90, 80, ... 0, ten frames, 50 ms apart after the first.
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
    // cj_clip gives the value that removes the clip: empty for Opera or KHTML agents,
    // rect(auto,auto,auto,auto) otherwise.
    via.append( "function cj_clip() {return ((window.opera || navigator.userAgent.indexOf('KHTML') > -1)?'':'rect(auto,auto,auto,auto)');}\n" );
    via.append( "function cj_shrink(ref,counter)" );
    // Keeps a centred box of counter percent of each dimension. A width of 200 at counter 50 gives
    // pWidth 50, so the clip runs from x 50 to 150.
    via.append( "{var pWidth=Math.floor(ref.offsetWidth*counter/200);" );
    via.append( "var pHeight=Math.floor(ref.offsetHeight*counter/200);" );
    via.append( "ref.style.clip=(counter>=100)?cj_clip():\"rect(\"+(ref.offsetHeight/2-pHeight)+\"px,\"+(ref.offsetWidth/2 + pWidth)+\"px,\"+(ref.offsetHeight/2+pHeight)+\"px,\"+(ref.offsetWidth/2-pWidth)+\"px)\";" );
    // At 0 the div is hidden and its clip reset, so a later show starts unclipped.
    via.append( "if(counter<=0){ref.style.display='none';" );
    via.append( "ref.style.clip=cj_clip();}}" );

    via.append( "function doEffect(effect,ref,show,speed,addParam)" );
    via.append( "{if(ref==null) return null;" );
    via.append( "var obj=ref;" );
    via.append( "if(typeof ref==\"string\")" );
    via.append( "{obj=document.getElementById(ref);" );
    via.append( "if(obj==null) return null;}" );
    via.append( "var afterAction=null;");
    // The running flag stops a second click from starting an overlapping run. runEffect clears it
    // at 0 or 100.
    via.append( "if(obj.running==null){" );
    via.append( "obj.running=true;" );
    via.append( "runEffect(effect,obj,speed,show,null,afterAction,addParam);" );   
    via.append( "}}" );
    via.append( "function runEffect(effect,ref,speed,show,currVal,afterAction,addParam)" );
    via.append( "{" );
    via.append( "if(speed==null) speed=5;" );
    // A null currVal marks the first frame: it starts at 0 when showing (undoing display none) or
    // at 100 when hiding. Later frames are clamped to 0..100.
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
    // Any other direction makes every frame do nothing, so the div never hides even though the run
    // ends.
    via.append( "default: return false;}" );
    // Eases the slide: counter 0 gives 0, 50 gives about 0.77, and 100 gives 1.
    via.append( "var cP=Math.pow(Math.sin(Math.PI*counter/200),0.75);" );
    // The margin is saved on the first frame only and restored at 100 and at 0.
    via.append( "if (typeof ref._origmargin == 'undefined') ref._origmargin=ref.style[index];" );
    via.append( "if(counter==100){" );
    via.append( "ref.style.clip=cj_clip();" );
    via.append( "ref.style[index]=ref._origmargin;" );
    via.append( "} else {" );
    via.append( "switch(direction){" );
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
    via.append( " if(counter <= 0){" );
    via.append( "ref.style.display = 'none';" );
    via.append( "ref.style.clip = cj_clip();" );
    via.append( "ref.style[index] = ref._origmargin;" );
    via.append( "}};" );
    via.append( "\n</script>\n" );
    return via.toString();
  }  
}
