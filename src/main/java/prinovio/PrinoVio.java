/*
 * Applet entry point: creates and initialises a GridFrame, then loads the "url" parameter if
 * given.
 */
package prinovio;

import java.applet.Applet;

public class PrinoVio extends Applet
{
     public void init ()
     {         
          GridFrame gf = new GridFrame (this);
          gf.init ();

          String surl = getParameter ("url");    
          if (surl != null)
               gf.letsgo (surl);
     }
}
