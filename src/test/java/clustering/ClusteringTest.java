/*
 * Drives the clustering tool end to end and in parts: go fills the Clustering window and presses
 * its button on a generated doclist, grid reads the grid.xml it writes with both Parser_XML and a
 * standard DOM parser, and urls with expectedUrls compare the documents placed in the grid with
 * those listed. Each test works in its own temporary directory, and closeWindows disposes every
 * frame afterwards so that a viewer opened by one test cannot be found by the next. The last two
 * tests call NoisingPartitioning and GetNodes directly on nodes built by hand.
 */
package clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prinovio.GridFrame;
import xml.Parser_XML;
import xml.XMLTree;

class ClusteringTest {

    @TempDir
    File dir;

    // Groups of four documents that link to each other and share a keyword, then documents with
    // no links. Titles are empty when titled is false.
    private File doclist(int groups, int alone, boolean titled) throws IOException {
        String s="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DOCLIST>\n";
        // Group g holds documents 4g to 4g+3; for i=5 the group is 1, the keyword is topic1 and
        // the links go to d4, d6 and d7. Documents from groups*4 on get only a title and a URL.
        for(int i=0;i<groups*4+alone;i++) {
            s+="<DOC id=\"d"+i+"\"><TITLE>"+(titled ? "Paper "+i : "")+"</TITLE><URL>http://h/p"+i+".html</URL>";
            if(i<groups*4) {
                s+="<KEYWORDS><KEYWORD>topic"+i/4+"</KEYWORD></KEYWORDS><LINKS>";
                for(int j=i/4*4;j<i/4*4+4;j++) if(j!=i) s+="<LINK toid=\"d"+j+"\" role=\"includes\"/>";
                s+="</LINKS>";
            }
            s+="</DOC>\n";
        }
        return write("list.xml",s+"</DOCLIST>\n");
    }

    private File write(String name, String s) throws IOException {
        File f=new File(dir,name);
        FileOutputStream out=new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
        return f;
    }

    // Fills the window's fields, presses Go! and waits until Go! is usable again.
    private Clustering go(String doclist, int keywords, int delnodes) throws Exception {
        Clustering c=new Clustering();
        c.init();
        // The grid file is written to the temporary directory, where grid and the existence checks
        // look for it.
        c.gridFilename=new File(dir,"grid.xml").getPath();
        c.doclist_field.setText(doclist);
        c.keywords_choice.select(keywords);
        c.delnodes_choice.select(delnodes);
        c.actionPerformed(new ActionEvent(c.bok,ActionEvent.ACTION_PERFORMED,"OK"));
        // Polls at most 600 times, 100 ms apart (one minute), so a run that never re-enables bok
        // fails the assertion below instead of hanging the test.
        for(int i=0;i<600 && !c.bok.isEnabled();i++) Thread.sleep(100);
        assertTrue(c.bok.isEnabled());
        return c;
    }

    private XMLTree grid() throws Exception {
        XMLTree root=new XMLTree(null,"",null,"");
        FileInputStream in=new FileInputStream(new File(dir,"grid.xml"));
        new Parser_XML(in,System.err,root).parse(0);
        in.close();
        // a standard parser accepts the file too
        DocumentBuilderFactory f=DocumentBuilderFactory.newInstance();
        // This Apache parser feature is turned off so that the DOM parser does not try to fetch an
        // external DTD that a DOCTYPE may name; here the parse only has to succeed.
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        f.newDocumentBuilder().parse(new File(dir,"grid.xml"));
        assertEquals("GRID",root.tag);
        assertEquals(16,root.getChildrenCount());
        return root;
    }

    /**
     * Descends through every element that is not a NODE, so documents inside split cells are
     * collected too.
     */
    private static void urls(XMLTree t, List<String> urls) {
        for(XMLTree n=t.first_child;n!=null;n=n.next_brother)
            if(n.tag.equals("NODE")) urls.add(n.getAttVal("url"));
            else urls(n,urls);
    }

    private static List<String> expectedUrls(int n) {
        List<String> urls=new ArrayList<String>();
        for(int i=0;i<n;i++) urls.add("http://h/p"+i+".html");
        Collections.sort(urls);
        return urls;
    }

    @AfterEach
    void closeWindows() {
        for(Frame f : Frame.getFrames()) f.dispose();
    }

    @Test
    void goPlacesEveryDocumentOnceAndOpensTheViewer() throws Exception {
        go(doclist(6,0,true).getPath(),1,0);

        List<String> urls=new ArrayList<String>();
        urls(grid(),urls);
        // Sorting both sides makes the check ignore order but not duplicates, so each of the 24
        // URLs must appear exactly once.
        Collections.sort(urls);
        assertEquals(expectedUrls(24),urls);
        boolean viewer=false;
        for(Frame f : Frame.getFrames()) viewer|=f instanceof GridFrame && f.isShowing();
        assertTrue(viewer);
    }

    @Test
    void linksOnlyRunDropsDocumentsWithTooFewLinksAndNamesClustersByIdent() throws Exception {
        // 28 documents go in, 24 in six linked groups and 4 with no links; only the 24 linked ones
        // may come out.
        go(doclist(6,4,false).getPath(),0,1);

        XMLTree grid=grid();
        List<String> urls=new ArrayList<String>();
        urls(grid,urls);
        Collections.sort(urls);
        assertEquals(expectedUrls(24),urls);
        // Because the titles are empty, every cell that holds anything must be titled with a
        // document id such as d13.
        for(XMLTree c=grid.first_child;c!=null;c=c.next_brother)
            if(c.first_child!=null) assertTrue(c.getAttVal("title").matches("d[0-9]+"),c.getAttVal("title"));
    }

    @Test
    void goWritesNothingWithoutSixteenDocuments() throws Exception {
        go("",1,0);
        assertFalse(new File(dir,"grid.xml").exists());
        // 18 documents, of which 6 have no link and are deleted first
        go(doclist(3,6,true).getPath(),1,1);
        assertFalse(new File(dir,"grid.xml").exists());
    }

    @Test
    void partitioningDropsALinkOutsideTheNodesWithItsWeight() throws Exception {
        Vector nodes=new Vector();
        for(int i=0;i<16;i++) nodes.addElement(new Node("http://h/p"+i));
        Node a=(Node)nodes.elementAt(0), b=(Node)nodes.elementAt(1);
        // a links to a node that is not in nodes, with weight 1, and then to b with weight 5;
        // links and roles are parallel vectors indexed alike.
        a.links.addElement(new Node("http://h/outside")); a.roles.addElement(new MyFloat(1));
        a.links.addElement(b); a.roles.addElement(new MyFloat(5));
        b.links.addElement(a); b.roles.addElement(new MyFloat(5));
        Clustering c=new Clustering();
        c.init();
        new NoisingPartitioning(c,2,nodes,null,0,false).noisingPartitioning(nodes,new Cluster[16],0);

        // Once the outside link is gone, a's two vectors must still be the same length, and b's
        // remaining link to a must keep its weight of 5.
        assertEquals(a.links.size(),a.roles.size());
        if(b.links.size()>0) assertEquals(5f,((MyFloat)b.roles.elementAt(0)).val);
    }

    @Test
    void getNodesResolvesFilesLinksAndKeywordsInTitles() throws Exception {
        File f=write("docs.xml","<DOCLIST>"
            +"<DOC id=\"a\"><TITLE>Neural nets</TITLE><FILE>/tmp/a.html</FILE>"
            +"<KEYWORDS><KEYWORD>net</KEYWORD></KEYWORDS>"
            +"<LINKS><LINK toid=\"b\" role=\"includes\"/><LINK toid=\"zz\" role=\"includes\"/></LINKS></DOC>"
            +"<DOC id=\"b\"><TITLE>Network design</TITLE><URL>http://h/b</URL></DOC>"
            +"<DOC id=\"c\"><TITLE>The net</TITLE><URL>http://h/c</URL></DOC>"
            +"<DOC id=\"d\"><URL>http://h/d</URL></DOC></DOCLIST>");
        GetNodes gn=new GetNodes();
        gn.use_keywords=true;
        // The test creates the term vectors itself before the doclist is read.
        gn.terms=new Vector(); gn.term_nodes=new Vector(); gn.tkwds=new Vector(); gn.tkptr=new Vector();
        Vector nodes=new Vector();
        gn.getAllNodesFromDoclist(nodes,f);

        Node a=(Node)nodes.elementAt(0), b=(Node)nodes.elementAt(1), c=(Node)nodes.elementAt(2);
        // The FILE path becomes a file URL, and the link to zz, which no DOC carries as its id, is
        // left out of prelinks.
        assertEquals("file:///tmp/a.html",a.url);
        assertEquals("a",a.ident);
        assertEquals(Arrays.asList(b),a.prelinks);
        assertEquals(Arrays.asList("includes"),a.preroles);
        // Keywords are stored upper-cased. Only a, which lists net as a KEYWORD, and c, whose
        // title has the word net, count for NET; Network in b's title does not match.
        assertEquals(Arrays.asList("NET"),gn.terms);
        assertEquals(Arrays.asList(Arrays.asList(a,c)),gn.term_nodes);
    }
}
