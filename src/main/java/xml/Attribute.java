package xml;


/**
 * One name="value" pair of an XML element, kept in XMLTree.attr in document order.
 */
public class Attribute {

    public String name;
    public String val;

    public Attribute ()
    {
    }

    public Attribute (String name,String val)
    {
        this.name=name;
        this.val=val;
    }
}
