/*
 * Tests GridFrame on a grid file built by writeGrid. open shows that file without an applet, and
 * click sends a mouse press to the FramedArea at a cell's centre. The tests check the document
 * list and the level held in gridTree after single and double clicks, after files that cannot be
 * shown, and when PrinoVio opens the viewer from its page parameter.
 */
package prinovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xml.XMLTree;

class GridFrameTest
{
    @TempDir
    File dir;

    /**
     * A grid file as Clustering writes it: cell (0,0) holds two documents, cell (1,0) was split and
     * its first sub-cell is empty, its sub-cell (1,0) holds one document.
     */
    static File writeGrid (File dir) throws IOException
    {
        // The DOCTYPE with an internal subset and the ISO-8859-1 declaration make the parser skip
        // the subset and decode the bytes in that encoding.
        String s="<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
            +"<!DOCTYPE GRID SYSTEM \"GRID.dtd\" [\n        <!ENTITY amp    \"&#38;\">\n] >\n"
            +"<GRID dimx=\"4\" dimy=\"4\">\n"
            +"<CLUSTER x=\"0\" y=\"0\" centerURL=\"http://h/a.html\" title=\"A\">\n"
            +"<NODE url=\"http://h/a.html\" title=\"Paper A\"/>\n"
            +"<NODE url=\"http://h/docs/b.html\" title=\"\"/>\n"
            +"</CLUSTER>\n"
            +"<CLUSTER x=\"1\" y=\"0\" centerURL=\"\" title=\"Split\">\n";
        // Sub-cell i sits at x=i%4 and y=i/4, so i=6 is (2,1); only i=1, the sub-cell (1,0), gets
        // a NODE.
        for (int i=0;i<16;i++)
        {
            s+="<CLUSTER x=\""+i%4+"\" y=\""+i/4+"\" centerURL=\"\" title=\"\"";
            s+=i==1 ? ">\n<NODE url=\"http://h/c.html\" title=\"Paper C\"/>\n</CLUSTER>\n" : "/>\n";
        }
        File f=new File (dir,"grid.xml");
        FileOutputStream out=new FileOutputStream (f);
        out.write ((s+"</CLUSTER>\n</GRID>\n").getBytes ("ISO-8859-1"));
        out.close ();
        return f;
    }

    GridFrame open () throws IOException
    {
        // With no applet, letsgo opens the file URI string as it stands instead of resolving it
        // against a document base.
        GridFrame gf=new GridFrame (null);
        gf.init ();
        gf.letsgo (writeGrid (dir).toURI ().toString ());
        return gf;
    }

    static void click (GridFrame gf,int x,int y,int count)
    {
        // The press lands in the middle of a 150 by 75 pixel rectangle, which the test takes as
        // the cell size; for cell (1,0) that is (225,37). count is the click count, 2 for a double
        // click.
        gf.area.dispatchEvent (new MouseEvent (gf.area,MouseEvent.MOUSE_PRESSED,0,0,x*150+75,y*75+37,count,false));
    }

    @AfterEach
    void closeWindows ()
    {
        Frame frames[]=Frame.getFrames ();
        for (int i=0;i<frames.length;i++)
            frames[i].dispose ();
    }

    @Test
    void selectsCellsAndZoomsIntoSplitCells () throws Exception
    {
        GridFrame gf=open ();
        XMLTree grid=gf.gridTree;
        assertEquals ("GRID",grid.tag);

        click (gf,0,0,1);
        // b.html comes from the NODE with an empty title: oneName keeps what follows the last
        // slash of its URL.
        assertEquals (Arrays.asList ("Paper A","b.html"),Arrays.asList (gf.list.getItems ()));
        // Double-clicking a cell that holds no CLUSTER must leave the level unchanged.
        click (gf,0,0,2);
        assertSame (grid,gf.gridTree);

        click (gf,1,0,2);
        // Double-clicking the split cell moves down into it, and changeGridClusters clears both
        // the selection and the list.
        assertSame (grid.getChildAt (1),gf.gridTree);
        assertNull (gf.selCluster);
        assertEquals (0,gf.list.getItemCount ());
        click (gf,1,0,1);
        assertEquals (Arrays.asList ("Paper C"),Arrays.asList (gf.list.getItems ()));
        click (gf,0,0,2);
        assertSame (grid.getChildAt (1),gf.gridTree);
    }

    @Test
    void keepsTheLevelWhenAFileCannotBeShown () throws Exception
    {
        GridFrame gf=open ();
        XMLTree grid=gf.gridTree;

        // A missing file fails in letsgo's read, and a DOCLIST root fails its GRID check; both
        // return before changeGridClusters, so the level stays.
        gf.letsgo (new File (dir,"missing.xml").toURI ().toString ());
        assertSame (grid,gf.gridTree);
        File other=new File (dir,"doclist.xml");
        FileOutputStream out=new FileOutputStream (other);
        out.write ("<DOCLIST><DOC id=\"a\"/></DOCLIST>".getBytes ());
        out.close ();
        gf.letsgo (other.toURI ().toString ());
        assertSame (grid,gf.gridTree);
    }

    @Test
    void opensTheViewerOnTheGridFileOfItsPage () throws Exception
    {
        writeGrid (dir);
        final URL base=dir.toURI ().toURL ();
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
                // The page names the grid relative to the document base, which is the temporary
                // directory.
                return name.equals ("url") ? "grid.xml" : null;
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

        GridFrame gf=null;
        // The viewer is looked up among the open frames; init is expected to have shown one with
        // the grid already loaded.
        Frame frames[]=Frame.getFrames ();
        for (int i=0;i<frames.length;i++)
            if (frames[i] instanceof GridFrame && frames[i].isShowing ())
                gf=(GridFrame)frames[i];
        assertEquals ("GRID",gf.gridTree.tag);
        assertEquals ("A",gf.getAgNodeAt (0,0).getAttVal ("title"));
    }
}
