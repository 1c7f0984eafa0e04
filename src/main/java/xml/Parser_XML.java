package xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;


/**
 * Reads an XML document into an XMLTree: the document element fills the root given to the
 * constructor, and the elements below it hang from it through addChild. The XML declaration,
 * the DOCTYPE block with its internal subset, comments and processing instructions are skipped.
 * The entity names of XMLTree.const_ent and numeric references are decoded back to their
 * characters. A document that is not well formed is reported on the log with its line number,
 * and parsing stops there.
 */
public class Parser_XML {

    InputStream in;
    PrintStream log;
    XMLTree root;
    String doc;     // the whole document, decoded
    int pos;        // index of the next character of doc
    int line;       // line of that character, from 1

    public Parser_XML (InputStream in,PrintStream log,XMLTree root)
    {
        this.in=in;
        this.log=log;
        this.root=root;
    }

    /**
     * Reads the element at nesting level level into root; at level 0 the prolog before it is read
     * too, so parse (0) reads a whole document.
     */
    public void parse (int level)
    {
        line=1;
        try
        {
            doc=readDocument ();
            pos=0;
            if (level==0)
                skipProlog ();
            if (!doc.startsWith ("<",pos))
                throw new IOException ("no element found");
            parseElement (root);
        }
        catch (IOException e)
        {
            log.println ("XML error at line "+line+": "+e.getMessage ());
        }
    }

    /**
     * Decodes the bytes in the encoding that the XML declaration names, UTF-8 when it names none.
     */
    private String readDocument () throws IOException
    {
        ByteArrayOutputStream bytes=new ByteArrayOutputStream ();
        byte buf[]=new byte[4096];
        int n;
        while ((n=in.read (buf))!=-1)
            bytes.write (buf,0,n);
        // The declaration is plain ASCII in each encoding that it may name.
        String head=bytes.toString ("ISO-8859-1");
        String encoding="UTF-8";
        int end=head.indexOf ("?>");
        int i=head.indexOf ("encoding");
        if (head.startsWith ("<?xml") && i!=-1 && i<end)
        {
            i=head.indexOf ('=',i)+1;
            while (Character.isWhitespace (head.charAt (i)))
                i++;
            encoding=head.substring (i+1,head.indexOf (head.charAt (i),i+1));
        }
        return bytes.toString (encoding);
    }

    private void skipProlog () throws IOException
    {
        while (true)
        {
            skipSpaces ();
            if (doc.startsWith ("<?",pos))
                skipPast ("?>");
            else if (doc.startsWith ("<!--",pos))
                skipPast ("-->");
            else if (doc.startsWith ("<!DOCTYPE",pos))
                skipDoctype ();
            else
                return;
        }
    }

    /**
     * Skips up to the '>' that closes the DOCTYPE, past the brackets of its internal subset and
     * the quoted strings in it.
     */
    private void skipDoctype () throws IOException
    {
        char quote=0;
        int depth=0;
        char c;
        while ((c=next ())!='>' || quote!=0 || depth>0)
        {
            if (quote!=0)
            {
                if (c==quote)
                    quote=0;
            }
            else if (c=='"' || c=='\'')
                quote=c;
            else if (c=='[')
                depth++;
            else if (c==']')
                depth--;
        }
    }

    /**
     * Reads the element that starts at pos into node: its tag, its attributes in document order,
     * its child elements and, as val, its text trimmed.
     */
    private void parseElement (XMLTree node) throws IOException
    {
        expect ("<");
        node.tag=readName ();
        skipSpaces ();
        while (!doc.startsWith ("/>",pos) && !doc.startsWith (">",pos))
        {
            String name=readName ();
            skipSpaces ();
            expect ("=");
            skipSpaces ();
            char quote=next ();
            if (quote!='"' && quote!='\'')
                throw new IOException ("quoted value expected for "+name+" in <"+node.tag+">");
            node.setAttVal (name,decode (skipPast (String.valueOf (quote))));
            skipSpaces ();
        }
        if (doc.startsWith ("/>",pos))
        {
            pos+=2;
            return;
        }
        pos++;
        StringBuffer text=new StringBuffer ();
        while (!doc.startsWith ("</",pos))
        {
            if (pos>=doc.length ())
                throw new IOException ("input ends inside <"+node.tag+">");
            if (doc.startsWith ("<!--",pos))
                skipPast ("-->");
            else if (doc.startsWith ("<?",pos))
                skipPast ("?>");
            else if (doc.startsWith ("<",pos))
                parseElement (node.addChild ("",null,""));
            else
                text.append (next ());
        }
        pos+=2;
        String name=readName ();
        if (!name.equals (node.tag))
            throw new IOException ("end tag </"+name+"> does not match <"+node.tag+">");
        skipSpaces ();
        expect (">");
        node.val=decode (text.toString ().trim ());
    }

    private char next () throws IOException
    {
        if (pos>=doc.length ())
            throw new IOException ("unexpected end of input");
        char c=doc.charAt (pos++);
        if (c=='\n')
            line++;
        return c;
    }

    private void skipSpaces () throws IOException
    {
        while (pos<doc.length () && Character.isWhitespace (doc.charAt (pos)))
            next ();
    }

    private void expect (String s) throws IOException
    {
        if (!doc.startsWith (s,pos))
            throw new IOException ("'"+s+"' expected");
        pos+=s.length ();
    }

    /**
     * Moves past the next occurrence of end and returns what stood before it.
     */
    private String skipPast (String end) throws IOException
    {
        int i=doc.indexOf (end,pos);
        if (i==-1)
            throw new IOException ("'"+end+"' expected before the end of input");
        int start=pos;
        while (pos<i)
            next ();
        pos+=end.length ();
        return doc.substring (start,i);
    }

    private String readName () throws IOException
    {
        int start=pos;
        while (pos<doc.length () && " \t\r\n=/<>".indexOf (doc.charAt (pos))==-1)
            pos++;
        if (pos==start)
            throw new IOException ("name expected");
        return doc.substring (start,pos);
    }

    /**
     * Replaces the references &name; of XMLTree.const_ent and &#n; or &#xn; by their characters;
     * any other '&' is kept as it stands.
     */
    private String decode (String s)
    {
        StringBuffer out=new StringBuffer ();
        int i=0;
        while (i<s.length ())
        {
            int semi=s.charAt (i)=='&' ? s.indexOf (';',i) : -1;
            String ref=semi==-1 ? null : reference (s.substring (i+1,semi));
            if (ref!=null)
            {
                out.append (ref);
                i=semi+1;
            }
            else
                out.append (s.charAt (i++));
        }
        return out.toString ();
    }

    private String reference (String name)
    {
        try
        {
            if (name.startsWith ("#x"))
                return new String (Character.toChars (Integer.parseInt (name.substring (2),16)));
            if (name.startsWith ("#"))
                return new String (Character.toChars (Integer.parseInt (name.substring (1))));
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        for (int i=0;i<XMLTree.const_ent.length;i++)
            if (XMLTree.const_ent[i][0].equals (name))
                return XMLTree.const_ent[i][1];
        return null;
    }
}
