/*
 * Starts the example server once for the whole class on a free port and keeps the Tomcat, the
 * HtmlUnit client and the base URL in static fields that every test shares. Each test loads either
 * test.jsp or the example index page. It then checks either the raw markup the tags wrote or the
 * DOM state after clicks. Clicks go through a helper that waits for timer-driven script to finish
 * before the test asserts anything.
 */
package com.cj.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads the example and the test page from the launcher's Tomcat in HtmlUnit, clicks and reads the
 * DOM, one test a job.
 */
public class EffectTagsTest
{
  private static Tomcat tomcat;
  private static WebClient browser;
  private static String base;

  @BeforeClass
  public static void start() throws Exception
  {
    // Port 0 lets the system pick a free port, so the base URL is built from the port the
    // connector actually bound.
    tomcat = ExampleServer.start( 0 );
    base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
    browser = new WebClient();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // The client is closed before the server so no background script is still fetching from a
    // stopped container.
    browser.close();
    tomcat.stop();
    tomcat.destroy();
  }

  private HtmlElement click( HtmlPage page, String id ) throws Exception
  {
    HtmlElement div = page.getHtmlElementById( id );
    div.click();
    // Effects run on script timers, so waiting up to 5000 ms lets a run end before isDisplayed is
    // read; the element is returned for that assertion.
    browser.waitForBackgroundJavaScript( 5000 );
    return div;
  }

  @Test
  public void shrinkAreaWritesItsDivAndHidesOnClick() throws Exception
  {
    HtmlPage page = browser.getPage( base + "test.jsp" );
    // The raw response is checked rather than the DOM, so the attribute order and spelling the tag
    // emits are verified exactly.
    assertTrue( page.getWebResponse().getContentAsString().contains( "<div id=\"given\" class=\"c\""
        + " style=\"position:absolute;width:80px;height:40px\""
        + " onClick=\"doEffect('shrink',this,false,10)\">body</div>" ) );
    assertFalse( click( page, "given" ).isDisplayed() );
  }

  @Test
  public void slideAreaSlidesOutTowardItsDirection() throws Exception
  {
    HtmlPage page = browser.getPage( base + "test.jsp" );
    assertEquals( "doEffect('slide',this,false,10,'top')",
        page.getHtmlElementById( "fftstgcj20070" ).getAttribute( "onclick" ) );
    assertEquals( "doEffect('slide',this,false,10,'Left')",
        page.getHtmlElementById( "fftstgcj20074" ).getAttribute( "onclick" ) );
    assertFalse( click( page, "fftstgcj20074" ).isDisplayed() );
    // a direction the script does not know ends the run and leaves the div shown
    assertTrue( click( page, "fftstgcj20075" ).isDisplayed() );
    // A null running property shows the element is left with no run marker after the unknown
    // direction.
    assertNull( page.executeJavaScript( "document.getElementById('fftstgcj20075').running" )
        .getJavaScriptResult() );
  }

  @Test
  public void firstTagWritesTheScriptOnceAndTagsAreNumberedAcrossBothKinds() throws Exception
  {
    HtmlPage page = browser.getPage( base + "test.jsp" );
    String html = page.getWebResponse().getContentAsString();
    // Equal first and last positions mean exactly one script tag, and the next line requires it
    // before any div.
    assertEquals( html.indexOf( "<script" ), html.lastIndexOf( "<script" ) );
    assertTrue( html.indexOf( "<script" ) < html.indexOf( "<div" ) );
    List<String> ids = new ArrayList<String>();
    for (DomElement div : page.getElementsByTagName( "div" ))
    {
      ids.add( div.getId() );
    }
    // In document order the ids run 0, 1, 2, given, 4, 5: the area with its own id still used
    // number 3, so one counter spans both tag kinds.
    assertEquals( "[fftstgcj20070, fftstgcj20071, fftstgcj20072, given, fftstgcj20074, fftstgcj20075]",
        ids.toString() );
  }

  @Test
  public void pageScriptShowsAHiddenAreaAgain() throws Exception
  {
    HtmlPage page = browser.getPage( base );
    HtmlElement box = click( page, "shrinkBox" );
    assertFalse( box.isDisplayed() );
    // The page's first anchor runs the page script that shows the hidden box again.
    page.getAnchors().get( 0 ).click();
    browser.waitForBackgroundJavaScript( 5000 );
    assertTrue( box.isDisplayed() );
    // An id that matches no element must finish without a script error and yield no value.
    assertNull( page.executeJavaScript( "doEffect('shrink','missing',true,10)" ).getJavaScriptResult() );
  }
}
