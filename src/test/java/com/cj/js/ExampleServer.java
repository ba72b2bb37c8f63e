/*
 * Builds an embedded Tomcat that serves the example folder as the root webapp, with the compiled
 * classes mounted under /WEB-INF/classes. The tests call start, which returns the running server.
 * The main method runs it for manual browsing and blocks until shutdown.
 */
package com.cj.js;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts embedded Tomcat 9 on localhost, serving the example folder with target/classes mounted as
 * /WEB-INF/classes, so the container finds the tags through META-INF/effects.tld as it would in a
 * user's webapp. Run it with: mvn test-compile exec:java [-Dexec.args=PORT]
 */
public class ExampleServer
{
  public static Tomcat start( int port ) throws Exception
  {
    Tomcat tomcat = new Tomcat();
    // Work and temp files go under target so a clean build removes them.
    tomcat.setBaseDir( new File( "target/tomcat" ).getAbsolutePath() );
    tomcat.setPort( port );
    // Binding to localhost keeps the example unreachable from other hosts.
    tomcat.getConnector().setProperty( "address", "localhost" );
    // under exec:java the project's classes are not on the system class path
    tomcat.getServer().setParentClassLoader( ExampleServer.class.getClassLoader() );
    Context context = tomcat.addWebapp( "", new File( "example" ).getAbsolutePath() );
    // find the TLD as a user's webapp does, under /WEB-INF, not on the launcher's class path
    ( (StandardJarScanner)context.getJarScanner() ).setScanClassPath( false );
    // The resource root must be set on the context before start, or the mounted classes would not
    // be seen when tags are looked up.
    WebResourceRoot resources = new StandardRoot( context );
    resources.addPreResources( new DirResourceSet( resources, "/WEB-INF/classes",
        new File( "target/classes" ).getAbsolutePath(), "/" ) );
    context.setResources( resources );
    tomcat.start();
    return tomcat;
  }

  public static void main( String[] args ) throws Exception
  {
    // With no argument the server uses port 8080; a non-numeric argument fails in parseInt before
    // anything starts.
    Tomcat tomcat = start( args.length > 0 ? Integer.parseInt( args[0] ) : 8080 );
    System.out.println( "Example at http://localhost:" + tomcat.getConnector().getLocalPort() + "/" );
    // await blocks the main thread until Tomcat receives its shutdown command.
    tomcat.getServer().await();
  }
}
