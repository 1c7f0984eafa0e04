import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import prinovio.PrinoVio;


/**
 * Stands in for the browser or applet viewer that loads PrinoVio: its page parameter url is the
 * first argument, its document base the current directory. Run it against the built classes:
 * java -cp target/classes examples/AppletHost.java grid.xml
 */
@SuppressWarnings ("removal")
public class AppletHost
{
    public static void main (String args[]) throws MalformedURLException
    {
        final String url=args.length>0 ? args[0] : null;
        final URL base=new File (System.getProperty ("user.dir")).toURI ().toURL ();
        PrinoVio applet=new PrinoVio ();
        applet.setStub (new AppletStub ()
        {
            public boolean isActive ()
            {
                return true;
            }

            public URL getDocumentBase ()
            {
                return base;
            }

            public URL getCodeBase ()
            {
                return base;
            }

            public String getParameter (String name)
            {
                return name.equals ("url") ? url : null;
            }

            public AppletContext getAppletContext ()
            {
                return null;
            }

            public void appletResize (int width,int height)
            {
            }
        });
        applet.init ();
    }
}
