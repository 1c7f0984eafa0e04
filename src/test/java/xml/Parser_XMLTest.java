/*
 * Checks Parser_XML in three ways: a tree written by XMLTree.writeTree must read back unchanged,
 * text, attributes and references must decode as expected, and malformed input must be logged with
 * its line. describe renders a tree as its tag, its attributes in order, its val in brackets and
 * its children, so comparing two descriptions compares whole trees.
 */
package xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class Parser_XMLTest
{
    static XMLTree parse (byte bytes[],PrintStream log)
    {
        XMLTree root=new XMLTree (null,"",null,"");
        new Parser_XML (new ByteArrayInputStream (bytes),log,root).parse (0);
        return root;
    }

    static String describe (XMLTree t)
    {
        String s=t.tag;
        for (int i=0;t.attr!=null && i<t.attr.size ();i++)
            s+=" "+((Attribute)t.attr.elementAt (i)).name+"="+((Attribute)t.attr.elementAt (i)).val;
        s+=" ["+t.val+"] (";
        for (XMLTree c=t.first_child;c!=null;c=c.next_brother)
            s+=describe (c)+" ";
        return s+")";
    }

    @Test
    void readsBackWhatWriteTreeWrites () throws Exception
    {
        Vector att=new Vector ();
        att.addElement (new Attribute ("dimx","4"));
        att.addElement (new Attribute ("dimy","4"));
        XMLTree grid=new XMLTree (null,"GRID",att,"");
        XMLTree cluster=grid.addChild ("CLUSTER",null,"");
        // Markup characters, both kinds of quote and accented letters check that what writeTree
        // escapes, the parser decodes back.
        cluster.setAttVal ("title","R&D <caf\u00e9> \"l'\u00e9t\u00e9\" C\u00f4te");
        cluster.addChild ("NODE",null,"").setAttVal ("url","http://h/a?x=1&y=2");
        grid.addChild ("NOTE",null,"a < b & \u00e8 > \u00f4");
        grid.addChild ("EMPTY",null,"");
        ByteArrayOutputStream out=new ByteArrayOutputStream ();
        grid.writeTree (out,"GRID");

        XMLTree back=parse (out.toByteArray (),System.err);

        assertEquals (describe (grid),describe (back));
        // Children must also be linked to their parent, not just present.
        assertTrue (back.first_child.first_child.father==back.first_child);
    }

    @Test
    void readsTextAttributesAndReferences ()
    {
        // There is no declaration, so the bytes must be read as UTF-8.
        XMLTree utf8=parse ("<A>C\u00f4te</A>".getBytes (java.nio.charset.StandardCharsets.UTF_8),System.err);
        assertEquals ("C\u00f4te",utf8.val);

        XMLTree t=parse (("<?xml version='1.0'?>\n<!-- head -->\n<A k='v 1' n = \"2\">\n  <!-- inside -->\n"
                          +"  <B/>\n  x &#233;&#x41;&unknown; \n  <C>\n  </C>\n</A>\n").getBytes (),System.err);
        // The text pieces around B and C are joined and trimmed; &#233; and &#x41; are decoded,
        // &unknown; stays as written, and C's blank text trims to empty.
        assertEquals ("A k=v 1 n=2 [x \u00e9A&unknown;] (B [] () C [] () )",describe (t));
    }

    @Test
    void reportsDocumentsThatAreNotWellFormed ()
    {
        ByteArrayOutputStream log=new ByteArrayOutputStream ();
        XMLTree t=parse ("<A>\n<B>\n</C>\n<D/>\n</A>".getBytes (),new PrintStream (log,true));
        assertTrue (log.toString ().contains ("line 3"),log.toString ());
        assertTrue (log.toString ().contains ("</C>"),log.toString ());
        assertEquals ("A [] (B [] () )",describe (t));

        log.reset ();
        parse ("<A>\n<B>text".getBytes (),new PrintStream (log,true));
        assertTrue (log.toString ().contains ("line 2"),log.toString ());
        assertTrue (log.toString ().contains ("<B>"),log.toString ());
    }
}
