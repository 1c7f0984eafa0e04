package clustering;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import xml.Parser_XML;
import xml.XMLTree;

public class GetNodes {

  // Representation of node order relation, and auxiliary fields.
  private void error (String s) {System.err.println(s);}
  /**
   * Partitions v[g..d] by url around the middle element. The final indices are left in tmpi and
   * tmpj for nvquick2.
   */
  private void nvsegment( Vector v,int g ,int d){
    Node t;
    String p= ((Node)v.elementAt((g+d)/2)).url;
    tmpi = g; tmpj= d;
    while ( tmpi <= tmpj) {
      while (((Node )v.elementAt(tmpi)).url.compareTo( p) <0) tmpi++;
      while (((Node )v.elementAt(tmpj)).url.compareTo( p)>0) tmpj--;
      if ( tmpi <= tmpj) {
        t= (Node)v.elementAt(tmpi);
        v.setElementAt(v.elementAt(tmpj),tmpi);
        v.setElementAt( t, tmpj);
        tmpi++; tmpj--;
      }
    }
  }
  private void nvquick2( Vector v, int m, int n){
    // Copies tmpi and tmpj before recursing, because the nested calls overwrite these shared
    // fields.
    if ( m<n ) {nvsegment(v, m, n); int i1=tmpi,j1=tmpj;
               nvquick2(v,m,j1 ); nvquick2(v,i1,n);}
  }
  /**
   * Sorts by url ascending, the order iField relies on.
   */
  private void nvquicksort ( Vector v){
    nvquick2(v,0,v.size()-1);
  }
      int tmpi, tmpj;

      boolean use_keywords;
  Vector terms,term_nodes,tkwds,tkptr;

  /**
   * Same search as Cluster.iField but on ident. A miss yields the insertion index.
   */
  private ResiField iFieldUni(Vector v, String s){
/*
  The vector v is supposed to contain Node, and to be lexicographically
  ordered on the field ident  This iFieldUni searches for the node n containing
  the string s and returns the index of the node n in the vector v and a
  flag indicating if this node is n or if the index indexes the next
  node with a lexico greater ident.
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
    while ( a+1 < b ) {
      m = (a+b)/2;
      r= ((Node)v.elementAt(m)).ident.compareTo(s);
      if (r < 0) a = m;
      else if (r > 0) b = m; else {res.ind = m;res.found = true;return res;}
    }
    r = ((Node)v.elementAt(a)).ident.compareTo(s);
    if       ( r == 0 ) {res.ind = a; res.found = true ;return res;}
    else if  ( r > 0  ) {res.ind = a; res.found = false;return res;}
    r = ((Node)v.elementAt(b)).ident.compareTo(s);
    if       ( r == 0 ) {res.ind = b; res.found = true ;return res;}
    else if  ( r > 0  ) {res.ind = b; res.found = false;return res;}
    else  {res.ind = b+1; res.found = false;return res;}
  }

  /**
   * Same search on a sorted vector of strings. A miss yields the insertion index.
   */
  private ResiField iVString(Vector v, String s){
/*
  The vector v is supposed to contain string, and to be lexicographically
  ordered. This iVString searches for the string s and returns the index of
  the string s in the vector v and a flag indicating if this string is s or 
  if the index indexes the next string with another strings classified after.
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
    while ( a+1 < b ) {
      m = (a+b)/2;
      r= ((String)v.elementAt(m)).compareTo(s);
      if (r < 0) a = m;
      else if (r > 0) b = m; else {res.ind = m;res.found = true;return res;}
    }
    r = ((String)v.elementAt(a)).compareTo(s);
    if       ( r == 0 ) {res.ind = a; res.found = true ;return res;}
    else if  ( r > 0  ) {res.ind = a; res.found = false;return res;}
    r = ((String)v.elementAt(b)).compareTo(s);
    if       ( r == 0 ) {res.ind = b; res.found = true ;return res;}
    else if  ( r > 0  ) {res.ind = b; res.found = false;return res;}
    else  {res.ind = b+1; res.found = false;return res;}
  }


  /**
   * The Terms_nodes structure is used for subject oriented clustering : nodes classified under a same subject
   * will must, when it is possible, be in a same cluster.
   * the terms list is non dynamic, and is built by putting the keywords fields of each node and by looking for each
   * term in the node title and keywords fields.
  **/

  public synchronized void addTermNode(String term, Node node){
    // if term is not in the term array
    //    insert the term in the term array, keeping lexico order
    //    insert a vector containing the node in the term_nodes array,
    //              at same index.
    // otherwise add the node to the term's vector if not already there.
    // insert term in tkptr and tkwds in same order if missing.
    int noterm = -1;
    // Terms are stored upper-cased so matching ignores case. terms and term_nodes are parallel: a
    // term and its node vector share an index.
    term = term.toUpperCase();
    ResiField res = iVString(terms, term);
    noterm = res.ind;
    if ( res.found ){
      Vector vnodes = (Vector)term_nodes.elementAt(noterm);
      boolean found = false;
      // A node is listed at most once per term, compared by identity.
      for (int i=0; (i<vnodes.size() && (!found)); i++){
        if ( node == vnodes.elementAt(i) )
	  found = true;
      }
      if (! found) vnodes.addElement(node);
    }
    else {
      terms.insertElementAt( term, noterm );
      Vector vnodes = new Vector();
      vnodes.addElement(node);
      term_nodes.insertElementAt(vnodes,noterm);
    }
    // add to tkwds (terms coming from node keywords)
    res = iVString(tkwds, term);
    // tkwds and tkptr get the same term at the same index, so they stay parallel.
    if ( ! res.found ) {
      tkwds.insertElementAt(term,res.ind);
      tkptr.insertElementAt(term,res.ind);
    }
  }

  /**
   * Links the node to every known keyword found in s as a whole word: the characters before and
   * after the match must not be letters. Only the first occurrence is tested, so NET in "network
   * net" is rejected. addTermNode never grows tkwds here, since the term is already in it.
   */
  public synchronized void addOtherTerms(String s, Node node){
    int ind;
    char ch;
    String s_up = s.toUpperCase();
    for (int i = 0; i< tkwds.size(); i++ ){
      String term = (String)tkwds.elementAt(i);
      if ( ( ind = s_up.indexOf(term)) != -1){
        if ((( ind == 0) || (! Character.isLetter( s.charAt(ind-1)) ))
        && ( ( (ind+term.length()) == s.length()) ||
        (! Character.isLetter( s.charAt(ind+term.length())))) )
           addTermNode(term, node);
      }
    }
  }

  /**
   * Waits up to 400 ms on this object's monitor; an interruption just ends the wait.
   */
  public synchronized void clusWait(){
    try { wait(400); } catch (InterruptedException e) {}
  }

  /**
   * Two passes over the documents. The first creates nodes and records their own keywords. The
   * second runs only after every document's keywords are known and allNodes is sorted by url.
   * addOtherTerms needs the complete tkwds, and iField needs the url order to resolve links.
   */
  public void getAllNodesFromDoclist(Vector allNodes, File doclistFile) {
    XMLTree xmltree = new XMLTree(null,"",null,"");
    InputStream is=null;
    try { is = new FileInputStream(doclistFile); }
    catch (FileNotFoundException ex) {
      error("FileNotFoundException: "+ex.getMessage()); return;}
    Parser_XML p = new Parser_XML(is,System.out,xmltree);
    p.parse(0);
    try { is.close(); } catch (IOException ex) {}
    if ((xmltree!=null) && (xmltree.tag.equals("DOCLIST"))) {
      Hashtable doctrees = new Hashtable();
      Hashtable idurls = new Hashtable();
      for (XMLTree doctree = xmltree.first_child; doctree!=null;
       doctree = doctree.next_brother){
        String docid = doctree.getAttVal("id");
	XMLTree titleNode = doctree.getNode("TITLE");
	String title = "";
	if (titleNode!=null) { title=titleNode.val; }
        XMLTree urlNode = doctree.getNode("URL");
	String url = null;
	if (urlNode!=null) { url=urlNode.val; }
	XMLTree fileNode = doctree.getNode("FILE");
	if (fileNode!=null) {
	  if (url!=null) {
	    System.err.println("Warning: URL and FILE are both defined for"+
	    " '"+title+"'"); }
	  url="file://"+fileNode.val;
	}
	Node nn = new Node(url);
	nn.title=title;
	nn.ident=docid;
        allNodes.addElement(nn);
	// Keyed by node, because the sort below reorders allNodes. Node keeps identity hashing.
	doctrees.put(nn,doctree);
        // Maps document id to url so LINKS toid values can be resolved. A repeated id keeps the
        // last url.
        idurls.put(docid,url);
	if (use_keywords) {
	  XMLTree kwdTree = doctree.getNode("KEYWORDS");
	  if (kwdTree!=null) {
	    for (XMLTree node=kwdTree.first_child; node!=null;
	     node=node.next_brother) {
	      addTermNode(node.val, nn);
	    }
	  }
	}
      }
      nvquicksort(allNodes);
      for (int i=0; i<allNodes.size(); i++) {
        Node nn = (Node)allNodes.elementAt(i);
	XMLTree doctree = (XMLTree)doctrees.get(nn);
	if (use_keywords) {
	  XMLTree kwdTree = doctree.getNode("KEYWORDS");
	  if (kwdTree!=null) {
	    for (XMLTree node=kwdTree.first_child; node!=null;
	     node=node.next_brother) {
	      addOtherTerms(node.val, nn);
	    }
	  }
	}
	if (use_keywords) addOtherTerms(nn.title, nn);
	XMLTree linksTree = doctree.getNode("LINKS");
	if (linksTree!=null) {
	  for (XMLTree linkn = linksTree.first_child; linkn!=null;
	   linkn=linkn.next_brother) {
	     String toid = linkn.getAttVal("toid");
	     String role = linkn.getAttVal("role");
	     String tourl = (String)idurls.get(toid);
	     ResiField res = null;
	     // An unknown target id has no url, so the lookup is skipped.
	     if (tourl!=null) res=Cluster.iField(allNodes,tourl);
	     if (res!=null && res.found) {
	       // The link and its role are appended together, keeping prelinks and preroles parallel.
	       nn.prelinks.addElement(allNodes.elementAt(res.ind));
	       nn.preroles.addElement(role);
	     }
	     else {
	       // The link is dropped when the id or its url matches no node.
	       System.err.println("link target not found: "+toid);
	     }
	  }
	}
      }
    }
    else {
      error("error reading DOCLIST file "+doclistFile.getPath());
    }
  }
}
