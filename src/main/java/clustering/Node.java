package clustering;

import java.util.Vector;

public class Node {

  // Representation of a Node in the graph: its attributes
  String url;
  String title;
  String ident;
  Vector prelinks;   // (type:Node) linked with to this node
  Vector preroles;   // roles of linked with to this node
  Vector links;      // (type:Node) linked with by this node
  Vector roles;      // roles of this node's links
  boolean mark;      // be in a cluster
  Cluster master;    // the node belong to a master Cluster
  boolean fake;      // if this node is a artificial fake node
  
  public Node(String u){
    url = u;
    title = "";
    ident = "";
    prelinks = new Vector();
    preroles = new Vector();
    links = new Vector();  
    roles = new Vector();
    mark = false; // not in a cluster
    master = null;
    fake = false;
  }

  /**
   * Keeps prelinks and preroles parallel: a link and its role share an index.
   */
  public synchronized void addPrelinkrole(Node n, String r){
    prelinks.addElement(n);
    preroles.addElement(r);
  }

  /**
   * Copies the scalar fields and the master reference. The copy's link and role vectors start
   * empty.
   */
  public Node clone2(){ // doesn't clone links and roles, prelinks and preroles
    Node n2 = new Node(url);
    n2.title = new String(title);
    n2.ident = new String(ident);
    n2.mark = mark;
    n2.master = master;
    n2.fake = fake;
    return n2;
  }
}
