package clustering;

import java.util.Vector;

public class Cluster {

  // a cluster is a set of nodes
  // A cluster is labelled with the lowest document (wrt to url lexicographic
  // order) in its set, that is its center.
  // A cluster have pointers to its father clusters and children clusters.
  // A cluster may be labelled with a title taken from one of its nodes.
  // Representation of a Cluster
  String centerURL;      // lowest url in set of nodes of the cluster.
  String title;          // title of the cluster.
  Vector nodes;          // set of nodes (type:Node) included in the cluster
  int x;                 // suggested x on screen layout for Cluster place
  int y;                 // suggested y on screen layout for Cluster place
  int nbreal;      // the number of real (non-fake) nodes in this cluster
  Cluster [] subClusters; // later in the computation that includes this Cluster
  Cluster [] precClusters;// sooner in the computation that includes this Cluster
  public Cluster(){
    centerURL = "";
    nodes = new Vector();
    x = -1;
    y = -1;
    title = "";
    subClusters = null;
    precClusters = null; 
    nbreal = 0;
  }
  /**
   * Marks the node as clustered with this cluster as its master. The title falls back to ident
   * when the node title is empty; nbreal stays 0 until calc_nbreal runs.
   */
  public Cluster(Node aNode){
    centerURL = aNode.url;
    nodes = new Vector();
    nodes.addElement(aNode);
    x = -1;
    y = -1;
    aNode.mark = true;
    aNode.master = this;
    if ( !aNode.title.equals("") )
      title = aNode.title;
    else
      title = aNode.ident;
  }

  /**
   * Binary search on url. When s is absent, ind is where s would be inserted to keep the order.
   * Example: urls a, c, e and s = d give ind 2, found false. An empty vector gives ind 0.
   */
  static public ResiField iField(Vector v, String s){
/*
  The vector v is supposed to contain Node, and to be lexicographically
  ordered  on the field url  This iField searches for the node n containing
  the string s and returns the index of the node n in the vector v and a
  flag indicating if this node is n or if the index indexes the next
  node with a lexico greater url.
*/
    int a = 0;
    int m;
    int b = v.size()-1;
    int r;
    ResiField res = new ResiField();
    if ( b == -1 ) {
      res.ind = 0;
      res.found = false;
      return res;
    }
    // Narrows [a, b] until the two indices are adjacent or equal; the checks below then place s at
    // a, at b or after b.
    while ( a+1 < b ) {
      m = (a+b)/2;
      r= ((Node)v.elementAt(m)).url.compareTo(s);
      if (r < 0) a = m;
      else if (r > 0) b = m; else {res.ind = m;res.found = true;return res;}
    }
    r = ((Node)v.elementAt(a)).url.compareTo(s);
    if       ( r == 0 ) {res.ind = a; res.found = true ;return res;}
    else if  ( r > 0  ) {res.ind = a; res.found = false;return res;}
    r = ((Node)v.elementAt(b)).url.compareTo(s);
    if       ( r == 0 ) {res.ind = b; res.found = true ;return res;}
    else if  ( r > 0  ) {res.ind = b; res.found = false;return res;}
    else  {res.ind = b+1; res.found = false;return res;}
  }

  /**
   * Gives the reverse of a link role. other_data is its own reverse; an unknown role gives "".
   */
  public static String inv_role(String role){
    if (role.equals("has_for_ref")) return "is_ref_of";
    if (role.equals("is_ref_of") ) return "has_for_ref";
    if (role.equals("being_studied_by") ) return "is_studying";
    if (role.equals("is_studying") ) return "being_studied_by";
    if (role.equals("is_included_in") ) return "includes";
    if (role.equals("includes") ) return "is_included_in";
    if (role.equals("other_data") ) return "other_data";
    if (role.equals("has_for_author") ) return "is_author_of";
    if (role.equals("is_author_of") ) return "has_for_author";
    if (role.equals("is_an_image_of") ) return "has_for_image";
    if (role.equals("has_for_image") ) return "is_an_image_of";
    return "";
  }

  /**
   * Counts the non-fake nodes. Must be called again whenever nodes changes.
   */
  public void calc_nbreal(){
    int nb = 0;
    for (int i=0; i<nodes.size(); i++)
      if (((Node)nodes.elementAt(i)).fake == false) nb++;
    nbreal = nb;
  }

}
