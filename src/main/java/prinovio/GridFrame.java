package prinovio;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import xml.Parser_XML;
import xml.XMLTree;


/**
 * The grid viewer: one level of a grid file as FramedArea's heat map, and beside it the list of
 * the documents of the selected cell.
 */
@SuppressWarnings("serial")
public class GridFrame extends Frame {

    Applet applet;
    FramedArea area;
    List list;
    XMLTree gridTree;      // the level shown: its children are the cells
    XMLTree bigFather;     // the GRID element, root of gridTree's tree
    XMLTree selCluster;    // the selected cell, or null

    public GridFrame (Applet applet)
    {
        super ("Grid");
        this.applet=applet;
    }

    public void init ()
    {
        area=new FramedArea (this);
        list=new List (20);
        add (area,BorderLayout.CENTER);
        add (list,BorderLayout.EAST);
        addWindowListener (new WindowAdapter ()
        {
            public void windowClosing (WindowEvent e)
            {
                dispose ();
            }
        });
        pack ();
        setVisible (true);
    }

    /**
     * Shows the grid file at surl, which is resolved against the applet's document base when
     * there is an applet.
     */
    public void letsgo (String surl)
    {
        XMLTree root=new XMLTree (null,"",null,"");
        try
        {
            URL url;
            if (applet!=null)
                url=new URL (applet.getDocumentBase (),surl);
            else
                url=new URL (surl);
            InputStream in=url.openStream ();
            new Parser_XML (in,System.err,root).parse (0);
            in.close ();
        }
        catch (IOException e)
        {
            System.err.println ("cannot read "+surl+": "+e);
            return;
        }
        if (!root.tag.equals ("GRID"))
        {
            System.err.println (surl+" is not a grid file");
            return;
        }
        changeGridClusters (root);
    }

    /**
     * Shows the level whose cells are the children of t: the GRID root, or a split CLUSTER.
     */
    public void changeGridClusters (XMLTree t)
    {
        gridTree=t;
        bigFather=t;
        while (bigFather.father!=null)
            bigFather=bigFather.father;
        selCluster=null;
        list.removeAll ();
        area.image=null;
        area.repaint ();
    }

    XMLTree getAgNodeAt (int x,int y)
    {
        if (gridTree!=null)
            for (XMLTree ag=gridTree.first_child;ag!=null;ag=ag.next_brother)
                if (String.valueOf (x).equals (ag.getAttVal ("x")) && String.valueOf (y).equals (ag.getAttVal ("y")))
                    return ag;
        return null;
    }

    void modList (int x,int y)
    {
        selCluster=getAgNodeAt (x,y);
        list.removeAll ();
        if (selCluster!=null)
            listNodes (selCluster);
        area.repaint ();
    }

    /**
     * Lists every NODE under t, at any depth, by its title or, without one, by its URL's name.
     */
    private void listNodes (XMLTree t)
    {
        for (XMLTree n=t.first_child;n!=null;n=n.next_brother)
        {
            if (!n.tag.equals ("NODE"))
                listNodes (n);
            else if (n.getAttVal ("title")==null || n.getAttVal ("title").equals (""))
                list.add (oneName (n.getAttVal ("url")));
            else
                list.add (n.getAttVal ("title"));
        }
    }

    String oneName (String url)
    {
        if (url==null)
            return "";
        return url.substring (url.lastIndexOf ('/')+1);
    }
}
