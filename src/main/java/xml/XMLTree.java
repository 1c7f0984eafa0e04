/*
 * A mutable XML element tree. Each node holds a tag, a Vector of Attribute objects, text, and
 * links to its first child, next sibling and parent, so children form a singly linked list. Nodes
 * are built with addChild, which appends at the end, and addBrother, which inserts right after
 * this node. Lookups find children by tag or position, read and set attributes, and count children
 * or leaves. writeTree serialises the tree as ISO-8859-1 XML, writing each character listed in
 * const_ent as a named entity.
 */
package xml;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;


public class XMLTree {

    /**
     * Rows are entity name, character and numeric reference. substEntities uses the first two
     * columns, and writeTree declares each name with the third.
     */
    final static String const_ent[][]={{"amp","&","&#38;"},
                                       {"lt","<","&#60;"},
                                       {"gt",">","&#62;"},
                                       {"quot","\"","&#34;"},
                                       {"apos","\'","&#39;"},
                                       {"agrave","\u00e0","&#224;"},
                                       {"acirc","\u00e2","&#226;"},
                                       {"ccedil","\u00e7","&#231;"},
                                       {"egrave","\u00e8","&#232;"},
                                       {"eacute","\u00e9","&#233;"},
                                       {"ecirc","\u00ea","&#234;"},
                                       {"icirc","\u00ee","&#238;"}};
    public String tag;
    public Vector attr;
    public String val;
    public XMLTree first_child;
    public XMLTree next_brother;
    public XMLTree father;
    
    /**
     * The attr Vector is kept by reference, so later changes through setAttVal affect the caller's
     * Vector.
     */
    public XMLTree (XMLTree father,String tag, Vector attr,String val)
    {
        this.tag=tag;
        this.attr=attr;
        this.val=val;
        first_child=null;
        next_brother=null;
        this.father=father;
    }

    public void addChild (XMLTree child)
    {
        // Walks to the last sibling, so appending costs time in proportion to the number of
        // children. Only the given node's father is set.
        if (first_child==null)
            first_child=child;
        else
        {
            XMLTree tmp=first_child;
            while (tmp.next_brother!=null)
                tmp=tmp.next_brother;
            tmp.next_brother=child;
        }
        child.father=this;
    }

    public XMLTree addChild (String tag,Vector attr,String val)
    {
        XMLTree child=new XMLTree (this,tag,attr,val);
        addChild (child);
        return child;
    }
	
    /**
     * Inserts right after this node, not at the end, e.g. A->C with A.addBrother(B) gives A->B->C.
     * The new node takes this node's father.
     */
    public void addBrother (XMLTree brother)
    {
        if (next_brother==null)
            next_brother=brother;
        else
        {
            brother.next_brother=next_brother;
            next_brother=brother;
        }
        brother.father=father;
    }

    public XMLTree addBrother (String tag,Vector attr,String val)
    {
        XMLTree brother=new XMLTree (father,tag,attr,val);
        addBrother (brother);
        return brother;
    }
	
    /**
     * Only direct children are searched; the first tag match wins, and null means none.
     */
    public XMLTree getNode (String name)
    {
        XMLTree tmp=first_child;
        while (tmp!=null)
        {
            if (tmp.tag.equals (name))
                return tmp;
            tmp=tmp.next_brother;
        }
        return null;
    }

    /**
     * Returns null when index is at least the number of children; a negative index returns the
     * first child.
     */
    public XMLTree getChildAt (int index)
    { 	
        XMLTree tmp=first_child;
        int i=0;
        while (tmp!=null && i<index)
        {
            tmp=tmp.next_brother;
            i++;
        }

        return tmp;
    }

    /**
     * Index 0 reaches this node through the child's father link. The removed node keeps its own
     * links.
     */
    public void removeChildAt (int index)
    {
        if (index==0)
        {
            XMLTree tmp=getChildAt (index);         
            tmp.father.first_child=tmp.next_brother;
        }
        else
            getChildAt (index-1).next_brother=getChildAt (index).next_brother;
    }
	
    public int getChildrenCount ()
    {
        XMLTree tmp=first_child;
        int n=0;
        while (tmp!=null)
	    {
            tmp=tmp.next_brother;
            n++;
	    }
        return n;
    }

    /**
     * Counts descendants that have no children, e.g. a leaf child plus a child holding two leaves
     * gives 3. A node without children returns 0, not 1.
     */
    public int getLeavesCount ()
    { 	
        XMLTree tmp=first_child;
        int n=0;
        while (tmp!=null)
	    {
            if (tmp.first_child!=null)
                n+=tmp.getLeavesCount ();
            else
                n+=1;
            tmp=tmp.next_brother;
	    }
        return n;
    }

    /**
     * Returns the first matching attribute's value, or null when it is absent or there is no
     * attribute Vector.
     */
    public String getAttVal (String name)
    {
        if (attr!=null)
        {
            int i;
            for (i=0;i<attr.size();i++)
                if (((Attribute)attr.elementAt (i)).name.equals (name))
                    return ((Attribute)attr.elementAt (i)).val;
        }
        return null;
    }

    /**
     * Updates the first attribute with this name, otherwise appends one, creating the Vector on
     * first use.
     */
    public void setAttVal (String name,String val)
    {
        if (attr!=null)
        {
            boolean existant=false;
            int i;
            for (i=0;i<attr.size();i++)
                if (((Attribute)attr.elementAt (i)).name.equals (name))
                {
                    ((Attribute)attr.elementAt (i)).val=val;
                    existant=true;
                    break;
                }
            if (!existant)
                attr.addElement (new Attribute (name,val));
        }
        else
        {
            attr=new Vector ();
            attr.addElement (new Attribute (name,val));
        }
    }

    /**
     * With a doctype, the internal subset declares each const_ent entity, because the body uses
     * names such as eacute that XML does not predefine. If the encoding is missing, an error goes
     * to stderr and nothing is written. The stream is flushed but not closed.
     */
    public void writeTree (OutputStream stream,String doctype)
    {
        PrintWriter out;
        try
	    {
            out=new PrintWriter (new OutputStreamWriter (stream,"ISO-8859-1"));
	    }
        catch (UnsupportedEncodingException e)
	    {
            System.err.println (e.getClass ().getName ()+" : "+e.getMessage ());
            return;
	    }
        out.println ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        if (doctype!=null)
	    {
            out.println ("<!DOCTYPE "+doctype+" SYSTEM \""+doctype+".dtd\" [");
            for (int i=0;i<const_ent.length;i++)
                out.println ("        <!ENTITY "+const_ent[i][0]+"    \""+const_ent[i][2]+"\">");
            out.println ("] >");
	    }
        writeTree (out);
        out.flush ();
    }
	
    private void writeTree (PrintWriter out)
    {
        XMLTree tmp=null;
        out.print ("<"+tag);
        if (attr!=null)
        {
            int i;
            for (i=0;i<attr.size();i++)
            {
                Attribute a=(Attribute)attr.elementAt (i);
                out.print (" "+a.name+"=\""+substEntities (a.val)+"\"");
            }
        }
        // Text without children goes inline before the closing tag. A node with children gets its
        // start tag on its own line and its text is not written. An empty node self-closes.
        if (val!=null && !val.equals ("") && first_child==null)
            out.print (">"+substEntities (val));
        else if (val!=null && !val.equals ("") || first_child!=null)
            out.println (">");
        else
            out.println ("/>");
        // A closing tag follows in exactly the cases that did not self-close.
        if (val!=null && !val.equals ("") || first_child!=null)
	    {
            tmp=first_child;
            while (tmp!=null)
	        {
                tmp.writeTree (out);
                tmp=tmp.next_brother;
	        }
            out.println ("</"+tag+">");
	    }
    }
	
    /**
     * Each character found in const_ent becomes &name;, e.g. "a<b" gives "a&lt;b" and é gives
     * "&eacute;".
     */
    private String substEntities (String source)
    {
        // Characters not in the table, including other non-ASCII ones, are copied as they are and
        // left to the ISO-8859-1 writer.
        String s=new String ("");
        for (int i=0;i<source.length();i++)
	    {
            char c=source.charAt (i);
            int j=0;
            boolean subst=false;
            while (j<const_ent.length && !subst)
            {
                if (const_ent[j][1].charAt (0)==c)
                    subst=true;
                else
                    j++;
            }
            if (subst)
                s+="&"+const_ent[j][0]+";";
            else
                s+=c;
	    }
        return s;
    }
}
