/*
 * Builds an AWT window that reads a list of documents, turns them and their typed links into a
 * weighted graph, splits it into 16 clusters laid out on a 4x4 grid, and writes that grid as XML.
 * The Go button, or main when given arguments, calls letsgo. letsgo loads nodes through GetNodes,
 * can prune weakly linked nodes, can add keyword pseudo-nodes, merges duplicate links, turns
 * string roles into numeric weights and hands everything to NoisingPartitioning. endClustering
 * then strips the keyword pseudo-nodes, picks a centre and a title for each cluster, and calls
 * saveGrid, which writes the file and shows it in a GridFrame. The fields clusters, allNodes,
 * terms and term_nodes carry state between these phases, so endClustering depends on letsgo having
 * filled them.
 */
package clustering;

import prinovio.GridFrame;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import xml.Attribute;
import xml.XMLTree;

public class Clustering extends Frame implements ActionListener {

    /**
     * Algorithm code passed unchanged to NoisingPartitioning in letsgo.
     */
    final int ALGO_PARTITIONING=3;

    /**
     * Grid size used by saveGrid; letsgo fixes 16 clusters, which equals DIMX*DIMY only while both
     * stay 4.
     */
    static final int DIMX=4;
    static final int DIMY=4;

    /**
     * Set to 16 in letsgo. modifClusterCenters and clean_clusters loop over this many entries of
     * every array they get, subcluster arrays included, so each such array must hold at least that
     * many non-null clusters.
     */
    int nb_clusters;
    /**
     * Filled by letsgo and partitioning, then read again by endClustering.
     */
    Cluster[] clusters;
    Vector allNodes;
    // для записи/показа результатов потом
    Cluster[][] grid = null; // dimensions: [DIMX][DIMY]

    boolean inited=false; // true если init было успешно

     /**
      * Set from keywords_choice in actionPerformed, or forced true in main; it decides whether the
      * keyword vectors are created and used.
      */
     boolean use_keywords; // true si use_keywords
     boolean del_nodes;
     /**
      * Threshold for deleteNodes: a node with fewer symmetric prelinks than this is removed.
      */
     int del_nb_links;
     /**
      * Kept in ascending order so iVString can search it and give insertion points; term_nodes at
      * the same index holds the nodes carrying that term, and every removal or insertion touches
      * both vectors to keep them aligned.
      */
     Vector terms; //vector of strings
     Vector term_nodes; //vector of Vector of nodes
     static final String KEYWORDS_URL="http://server_to_define/dir/keywords_uni_3";
     /**
      * tkwds is searched with iVString, so it must be sorted; tkptr at the same index gives the
      * keyword that entry maps to. letsgo hands all four keyword vectors to GetNodes by reference.
      */
     Vector tkwds; //données avec keywords_connectivity
     Vector tkptr; //données avec keywords_connectivity

     boolean delfirst; // состояние флажка "Delete first doc"
     Checkbox delfirst_chk;

     /**
      * Replaced by a new Vector on each addKeywordLinks call; endClustering strips keyword nodes
      * only when this is non-null.
      */
     Vector keyword_nodes=null; // используется в del_keyword_nodes

     Choice keywords_choice;
     Choice delnodes_choice;
     TextField doclist_field; // file with list of documents to parse
     /**
      * Copied from doclist_field when Go is pressed; letsgo does nothing when it is null or empty.
      */
     String doclist;
     Label progress_lab;
     /**
      * Disabled while partitioning runs and enabled again by endClustering.
      */
     Button bok;

     // выходные данные
     String gridFilename="grid.xml";

     // роли связей
     static final String OTHER_DATA="other_data";
     /**
      * These values match the string literals that strength tests, so a role read from a document
      * gets its weight only if spelled exactly this way.
      */
     static final String INCLUDES="includes";
     static final String IS_INCLUDED_IN="is_included_in";
     static final String IS_AN_IMAGE_OF="is_an_image_of";
     static final String HAS_FOR_IMAGE="has_for_image";
     static final String HAS_FOR_AUTHOR="has_for_author";
     static final String IS_AUTHOR_OF="is_author_of";
     static final String IS_STUDYING="is_studying";
     static final String BEING_STUDIED_BY="being_studied_by";
     static final String HAS_FOR_REF="has_for_ref";
     static final String IS_REF_OF="is_ref_of";
     /**
      * Prefix of generated roles: strength parses the text after its seven characters as a float,
      * so "KEYWORD0.25" weighs 0.25.
      */
     static final String KEYWORD="KEYWORD";

     /**
      * Before init has finished, messages go only to stderr; afterwards each one is also added to
      * the frame as a label and the layout is revalidated.
      */
     private void error(String s) {
    if (inited) {
        System.err.println(s);
        add(new Label(s,Label.LEFT));
        validate();
    } else {
        System.err.println(s);
    }
     }
    
     /**
      * Every panel uses the REMAINDER constraint, so each gets its own row. This must run before
      * letsgo or progress, because bok and progress_lab are created here.
      */
     public void init() {
      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      c.gridwidth = GridBagConstraints.REMAINDER;
      setLayout(gridBag);
      setFont(new Font("Helvetica", Font.PLAIN, 14));
      Panel cp;
      cp=new Panel(); cp.setLayout(new FlowLayout());
      Label lab = new Label("doclist file:", Label.CENTER);
      cp.add(lab);
      doclist_field = new TextField("", 38);
      cp.add(doclist_field);
      Button bdoclist = new Button("Open...");
      cp.add(bdoclist);
      bdoclist.setActionCommand("open");
      bdoclist.addActionListener(this);
      gridBag.setConstraints(cp,c);add(cp);
      cp=new Panel(); cp.setLayout(new FlowLayout());
      keywords_choice=new Choice();
      keywords_choice.add("use only the links");
      keywords_choice.add("use links and kwds");
      // Index 1 makes keyword mode the default.
      keywords_choice.select(1);
      cp.add(keywords_choice);
      delnodes_choice=new Choice();
      delnodes_choice.add("keep all nodes");
      // actionPerformed turns index 1 and 2 into del_nb_links 2 and 3, matching these labels.
      delnodes_choice.add("del nodes with < 2 links");
      delnodes_choice.add("del nodes with < 3 links");
      cp.add(delnodes_choice);
      delfirst_chk=new Checkbox("Delete first doc");
      cp.add(delfirst_chk);
      bok=new Button("Go!");
      cp.add(bok);
      bok.setActionCommand("OK");
      bok.addActionListener(this);
      gridBag.setConstraints(cp,c);add(cp);
      progress_lab=new Label("-------------------------------------");
      gridBag.setConstraints(progress_lab,c);add(progress_lab);
      // Closing the window ends the whole JVM, even while partitioning is running.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {System.exit(0);}    
      });
      pack();
      // From here on, error() also writes into the window.
      inited=true;
     }
     
     /**
      * Replaces the status label text; progress_lab exists only after init.
      */
     public void progress(String s) {
      progress_lab.setText(s);
      repaint();
     }
	
     // вычисляем коэффициент важности связи role
     public static float strength(String role) {
    // Произвольные коэффициенты важности тогов
    if(role==null) return 1;
    else if(role.equals("other_data")) return 5;
    else if(role.equals("includes")||role.equals("is_included_in")) return 4;
    else if(role.equals("is_an_image_of")||role.equals("has_for_image")) return 4;
    else if(role.equals("has_for_author")||role.equals("is_author_of")) return 3;
    else if(role.equals("is_studying")||role.equals("being_studied_by")) return 2;
    else if(role.equals("has_for_ref")||role.equals("is_ref_of")) return 2;
    else if(role.startsWith("KEYWORD")) return Float.valueOf(role.substring(7)).floatValue();
    else return 1;
     }
    // возвращает ResiField={int ind, bool found}
    // found vrai si val est present dans le vecteur v ; appliquable uniquement sur un vecteur lexicographiquement ordonne
    // si vrai, ind pointe sur val, sinon ind pointe sur la place (vide) ou val devrait etre
    // run time ~ log(v.size())
    private ResiField iVString(Vector v,String s) {
        // Binary search that narrows [a,b] until the two ends are adjacent, then tests both ends.
        // Example: v=["b","d","f"], s="e": m=1 gives "d"<"e", so a=1; the loop stops; v[1] is
        // smaller and v[2]="f" is larger, so ind=2 and found=false. An empty vector gives 0, and a
        // value above all gives size(), so ind is always a valid insertElementAt index.
        int a=0,b=v.size()-1;
        ResiField res=new ResiField();
        if(b==-1) {res.ind=0;res.found=false;return res;}
        int r;
        while(a+1<b) {
            int m=(a+b)/2;
            r=((String)v.elementAt(m)).compareTo(s);
            if(r<0) a=m;
            else if(r>0) b=m;
            else {res.ind=m;res.found=true;return res;}
        }
        r=((String)v.elementAt(a)).compareTo(s);
        if(r==0) {res.ind=a;res.found=true;return res;}
        if(r>0) {res.ind=a;res.found=false;return res;}
        r=((String)v.elementAt(b)).compareTo(s);
        if(r==0) {res.ind=b;res.found=true;return res;}
        if(r>0) {res.ind=b;res.found=false;return res;}
        res.ind=b+1;res.found=false;
        return res;
    }

     // sauve la position et les caracteristiques du cluster ag dans l'arbre xml donne
     private void putClusterInTree(Cluster ag,XMLTree tree) {
    // A null cluster, an empty grid cell, writes nothing. centerURL is empty when
    // modifClusterCenters chose a keyword title.
    if(ag!=null){
        Vector attl=new Vector();
        Attribute att;
        att=new Attribute(); att.name="x"; att.val=""+ag.x; attl.addElement(att);
        att=new Attribute(); att.name="y"; att.val=""+ag.y; attl.addElement(att);
        att=new Attribute(); att.name="centerURL"; att.val=ag.centerURL; attl.addElement(att);
        att=new Attribute(); att.name="title"; att.val=ag.title; attl.addElement(att);
        XMLTree space=tree.addChild("CLUSTER",attl,"");
        // A leaf cluster lists its nodes as NODE children; otherwise each subcluster is nested as
        // its own CLUSTER element, so the XML depth follows the cluster hierarchy.
        if (ag.subClusters==null){
            for(int i=0;i<ag.nodes.size();i++) {
                Node n = (Node) ag.nodes.elementAt(i);
                attl=new Vector();
                att=new Attribute(); att.name="url"; att.val=n.url; attl.addElement(att);
                att=new Attribute(); att.name="title"; att.val=n.title; attl.addElement(att);
                space.addChild("NODE",attl,"");
            }
        } else {
            for(int i=0;i<ag.subClusters.length;i++) {
                putClusterInTree(ag.subClusters[i],space);
            }
        }
    }
     }

     private void saveGrid() {
    // remplir grid
    grid=new Cluster[DIMX][DIMY];
    int x,y;
    for(x=0;x<DIMX;x++)
        for(y=0;y<DIMY;y++) {
            grid[x][y]=null;
        }
    // A null cluster is only reported and gets no cell.
    for(int i=0;i<clusters.length;i++) {
        if(clusters[i]!=null)
        grid[clusters[i].x][clusters[i].y]=clusters[i];
        else
        System.out.println("Cluster number "+i+" is null !");
    }
    // construire l'arbre xml
    Vector vatt=new Vector();
    vatt.addElement(new Attribute("dimx",String.valueOf(DIMX)));
    vatt.addElement(new Attribute("dimy",String.valueOf(DIMY)));
    // The root GRID element carries the dimensions, and clusters are added in x-major order.
    XMLTree tree=new XMLTree(null,"GRID",vatt,"");
    for(x=0;x<DIMX;x++)
        for(y=0;y<DIMY;y++) {
          Cluster ag = grid[x][y];
          putClusterInTree(ag,tree);
      }
    // garder sur disque
    System.out.println("Saving grid to "+gridFilename);
    try {
        OutputStream out=new FileOutputStream(gridFilename);
        PrintWriter bufout = new PrintWriter(new OutputStreamWriter(out));
        // The tree is written straight to the file stream.
        tree.writeTree(out,"GRID");
        bufout.close();
    } catch (Exception e) {
        System.err.println("exception: "+e.getMessage());
        e.printStackTrace();
    }
    GridFrame gf=new GridFrame(null);
    gf.init();
    gf.changeGridClusters(tree);
     }


     /**
      * Used in modifClusterCenters to penalise keywords much smaller than a cluster.
      */
     private double sqr(double x){return x*x;}

     // выбирает лучший центр для кластера и гарантирует, что есть докуменет этого центра в кластере
     private void modifClusterCenters(Cluster clusters[]) {
        // The centre is the node whose links to nodes of the same cluster (master==ag) have the
        // largest summed weight. The weights come from roles, which letsgo filled with MyFloat
        // values at the same index as links.
        int i;
        for(i=0;i<nb_clusters;i++) {
           Cluster ag=clusters[i];
    
           // выбираем самое цитируемое место как центр
               // Пропускаем пустые группы
               if(ag.nodes.size()==0) {
                   // An empty cluster gets an empty centre and title, which putClusterInTree
                   // writes as empty attributes.
                   ag.centerURL="";
                ag.title="";
               }
               else {
                   // Starting at -1 lets a node with zero internal weight still win, so the first
                   // node is chosen when no node has internal links.
                   double fmaxlinks1=-1;
                int nobest=-1;
                int j;
                for(j=0;j<ag.nodes.size();j++) {
                    Node aNode=(Node)ag.nodes.elementAt(j);
            double links_ratio=0;
            int k;
            for(k=0;k<aNode.links.size();k++) {
                if(((Node)aNode.links.elementAt(k)).master==ag) {
                    links_ratio+=((MyFloat)aNode.roles.elementAt(k)).val;
                }
            }
            if(links_ratio>fmaxlinks1) {
                fmaxlinks1=links_ratio;
                nobest=j;
            }
                }
                Node aNode;
                if(nobest==-1) aNode=(Node)ag.nodes.elementAt(0);
            else aNode=(Node)ag.nodes.elementAt(nobest);
                ag.centerURL=aNode.url;
            // если у центрального узла есть название, то устанавливаем его название для кластера
            // иначе используем ident
            if(!aNode.title.equals("")) ag.title=aNode.title;
            else ag.title=aNode.ident;
            // ключевое слово с наибольшим числом collocated
            if(use_keywords) {
                    // Keyword title: each term with at least two nodes scores the share of its
                    // nodes that lie in this cluster, and the best score is kept in fmaxlinks2.
                    double fmaxlinks2=0;
                    nobest=-1;
                    for(j=0;j<term_nodes.size();j++) {
                        int nblinks=0;
                Vector vnodes = (Vector) term_nodes.elementAt(j);
                if(vnodes.size() > 1) { // keywords with only one link are not useful
                    int k;
                    for(k=0;k<ag.nodes.size();k++) {
                        if(vnodes.contains(ag.nodes.elementAt(k))) nblinks++;
                    }
                if(nblinks > 1) { // keywords with only one link are not useful (just to be sure)
                        // on impose que nblinks soit tres proche de vnodes.size()
                        double links_ratio=(double)nblinks/vnodes.size();
                        if(vnodes.size()<ag.nodes.size()) {
                        // A term smaller than the cluster is penalised by 1-((v-n)/n)^2. Example:
                        // term of 5 nodes, 4 of them in a 10-node cluster: 4/5=0.8, times
                        // 1-25/100=0.75, gives 0.6.
                        links_ratio*=1-sqr(vnodes.size()-ag.nodes.size())/sqr(ag.nodes.size());
                    }
                if(links_ratio>fmaxlinks2) {
                            fmaxlinks2=links_ratio;
                            nobest=j;
                    } 
                                }
                            }
                        } // for tous les keywords
                        if(nobest!=-1) {
                            // если связь термина с кластером достаточно сильна по сравнению с центральным узлом, то выбираем его в качестве заголовка
                            if(fmaxlinks2*2 > fmaxlinks1/ag.nodes.size()) {
                                ag.title=(String)terms.elementAt(nobest);
                                ag.centerURL="";
                            }
                        }
               }
           }
           // Рекурсивно обходим субкластеры
           if(ag.subClusters!=null) {
            // Recursion loops over nb_clusters entries of the subcluster array as well.
            modifClusterCenters(ag.subClusters);
           }
        }
    }

    /**
     * Needs terms and tkwds sorted. It drops term nodes that are no longer in allNodes, folds each
     * alias into the keyword tkptr maps it to, and then links the nodes of each shared term
     * through one fake node.
     */
    private void addKeywordLinks(Vector allNodes) {
        // удаляем из terms узлы, которых нет в allNodes, и terms без узлов
        for(int i = 0; i < terms.size(); i++)
        {
           Vector vnodes = (Vector) term_nodes.elementAt(i);
            for(int j=0;j<vnodes.size();j++)
        {
                    // Removed nodes are reported and dropped, and j-- revisits the slot the next
                    // element shifted into.
                    if(!allNodes.contains(vnodes.elementAt(j)))
                    {
                    System.err.println("Node "+((Node)vnodes.elementAt(j)).ident+" in term_nodes but not in allNodes!!!");
                    vnodes.removeElementAt(j);j--;
                }
            }
            // A term left with no nodes is removed together with its term_nodes entry.
            if(vnodes.size()==0) {
                term_nodes.removeElementAt(i);
                terms.removeElementAt(i);
                i--;
            }
        }
        // 1. Заменяем кейворд на его алиас
        for(int i = 0; i < terms.size(); i++)
        {
            String kwd = (String) terms.elementAt(i);
            // A term found in tkwds whose mapped keyword differs is an alias and is replaced.
            ResiField res=iVString(tkwds,kwd);
            if (res.found) {
                String kwd1 = (String) tkptr.elementAt(res.ind);
                if (!kwd.equals(kwd1)) {
                    // Элемент найден в списке алиасов
                    // Мерджим этот элемент с term_nodes единственного выбранного основного кейворда
                    // т.е. заменяем вектор nodes или мерджим оба вектора nodes и удаляем второй
                    Vector vnodes = (Vector) term_nodes.elementAt(i);
                        terms.removeElementAt(i);
                    term_nodes.removeElementAt(i);
                    // The mapped keyword either already exists, so the alias nodes are merged in
                    // without duplicates, or it is inserted at its sorted position, so terms stays
                    // searchable.
                    ResiField res1=iVString(terms,kwd1);
                    i--; // разрешить проверить еще единожды новый keyword (потенциальный single)
            if (res1.found) {
                        Vector vnodes1=(Vector)term_nodes.elementAt(res1.ind);
          for(int j=0;j<vnodes.size();j++) {
            Node node1=(Node)vnodes.elementAt(j);
            if(!vnodes1.contains(node1)) {
              vnodes1.addElement(node1);
                        }
          }
            } else {
                        terms.insertElementAt(kwd1,res1.ind);
                term_nodes.insertElementAt(vnodes,res1.ind);
                        // After the removal and i--, the next unchecked term sits at i+1. An
                        // insertion before that point shifts it right by one, and i++ compensates
                        // so no term is skipped. A keyword inserted at or after that point is
                        // examined itself later.
                        if(res1.ind<i) i++;
                    }
                    System.out.println(kwd+" changed to "+kwd1);
                }
            }
        }
        // 2. Для каждого кейворда, связанного хотя бы с 2 узлами, создаем fake-узел
        // и связываем его с этими узлами с весом 1/vnodes.size()

        int nb_keywords=0;
        System.out.println("Keywords: ");
        keyword_nodes=new Vector(); // обнулить в случае вызова elsewhere again
        for(int i=0;i<terms.size();i++)
        {
        Vector vnodes = (Vector) term_nodes.elementAt(i);
        // Only terms shared by at least two nodes can link documents.
        if (vnodes.size() > 1) {
            /* il faut q'un keyword ait au moins 2 liens vers des alias ou des textes */
                System.out.print(terms.elementAt(i)+"("+vnodes.size()+"); ");
            nb_keywords++;
            // The pseudo-node is named KEYWORD plus the term and marked fake, so del_keyword_nodes
            // and clean_clusters can remove it after partitioning.
            Node n=new Node("KEYWORD"+terms.elementAt(i));
            n.title=n.url; // for writing in the grid
            n.fake=true;
            keyword_nodes.addElement(n);
            // Cluster.iField finds the url's place in allNodes; links are added only when no node
            // with that url is already there.
            ResiField res=Cluster.iField(allNodes,n.url);
            if(!res.found) {
              allNodes.insertElementAt(n,res.ind);
                for(int j=0;j<vnodes.size();j++) {
                    Node node1=(Node)vnodes.elementAt(j);
                    if(vnodes.size()>allNodes.size()) System.err.println("Error: vnodes > allNodes");
                    else {
                    // The weight is 1/size in both directions; a term on 4 nodes gives
                    // "KEYWORD0.25", so strength returns 0.25 and widely shared terms bind each
                    // node more weakly.
                    String role="KEYWORD"+String.valueOf(1/((double)vnodes.size()));
                    node1.addPrelinkrole(n,role);
                    n.addPrelinkrole(node1,role);
                    }
                }
            }
        }
        }
        System.out.println("\n"+nb_keywords+" keywords.");
    }

    /**
     * For every prelink i→j that j does not return, appends i to j's prelinks with the role from
     * Cluster.inv_role, keeping prelinks and preroles parallel. Afterwards prelinks.size() counts
     * neighbours in both directions.
     */
    private void checkLinksSymetry(Vector allNodes) {
        System.out.println("checking prelinks symetry");
        int i,j,k;
        for(i=0;i<allNodes.size();i++) {
            Node iNode=(Node)allNodes.elementAt(i);
            for(j=0;j<iNode.prelinks.size();j++) {
                Node jNode=(Node)iNode.prelinks.elementAt(j);
                k=jNode.prelinks.indexOf(iNode);
                if(k==-1) {
                    jNode.prelinks.addElement(iNode);
                    jNode.preroles.addElement(Cluster.inv_role((String)iNode.preroles.elementAt(j)));
                }
            }
        }
    }

    /**
     * Removes fake nodes from every cluster, recursing into subclusters; j-- revisits the shifted
     * slot.
     */
    private void clean_clusters(Cluster clusters[]) {
        for(int i=0;i<nb_clusters;i++) {
           Cluster ag=clusters[i];
            for(int j=0;j<ag.nodes.size();j++) {
                if(((Node)ag.nodes.elementAt(j)).fake) {
                    ag.nodes.removeElementAt(j);j--;
                }
            }

            if(ag.subClusters!=null) {
            clean_clusters(ag.subClusters);
            }
        }
    }

    /**
     * Removes links to fake nodes from every node, updating links and roles together, and then
     * removes the fake nodes; i-- re-examines the shifted position.
     */
    private void del_keyword_nodes(Vector allNodes, Cluster clusters[]) {
        // delete keyword nodes and related links in allNodes
        for(int i=0;i<allNodes.size();i++) {
          Node n=(Node)allNodes.elementAt(i);
          for(int j=0;j<n.links.size();j++) {
            Node n2=(Node)n.links.elementAt(j);
            if(n2.fake) {
                n.links.removeElementAt(j);n.roles.removeElementAt(j);
                j--;
            }
          }
        }
        for(int i=0;i<allNodes.size();i++) {
          Node n=(Node)allNodes.elementAt(i);
          if(n.fake) allNodes.removeElementAt(i--);
        }
        // delete keyword nodes and related links in clusters
        clean_clusters(clusters);
    }

    // mark nodes with too few links and delete them
    private void deleteNodes(Vector allNodes) {
        // Symmetry comes first, so the threshold counts links in either direction.
        checkLinksSymetry(allNodes);
        int i,j;
        // Every mark is cleared, so only nodes marked below count as deleted.
        for(i=0;i<allNodes.size();i++) ((Node)allNodes.elementAt(i)).mark=false;
        if(del_nodes) {
            System.out.println("deleting nodes with less than "+del_nb_links+" links...");
            for(i=0;i<allNodes.size();i++) {
                Node n=(Node)allNodes.elementAt(i);
                if(n.prelinks.size()<del_nb_links) n.mark=true;
            }
        }
        // destruction real
        for(i=0;i<allNodes.size();i++) {
            Node n=(Node)allNodes.elementAt(i);
            for(j=0;j<n.prelinks.size();j++) {
                Node n2=(Node)n.prelinks.elementAt(j);
                if(n2.mark) {
                    n.prelinks.removeElementAt(j);
                    n.preroles.removeElementAt(j);j--;
                }
            }
        }
        // убираем помеченные узлы из term_nodes
        if(use_keywords) {
            for(i=0;i<term_nodes.size();i++) {
                Vector vnodes=(Vector)term_nodes.elementAt(i);
                for(j=0;j<vnodes.size();j++)
                    if(((Node)vnodes.elementAt(j)).mark) {vnodes.removeElementAt(j);j--;}
                if(vnodes.size()==0) {terms.removeElementAt(i);term_nodes.removeElementAt(i);i--;}
            }
        }
        // destruction complete
        for(i=0;i<allNodes.size();i++) {
            Node n=(Node)allNodes.elementAt(i);
            if(n.mark) {allNodes.removeElementAt(i);i--;}
        }
        System.out.println("There are "+allNodes.size()+" documents left.");
        // Final check: any remaining link to a node absent from allNodes is reported and dropped.
        for(i=0;i<allNodes.size();i++) {
            Node n=(Node)allNodes.elementAt(i);
            if(n.mark) System.err.println("n.mark!!!");
            for(j=0;j<n.prelinks.size();j++) {
               Node n2=(Node)n.prelinks.elementAt(j);
               if(n2.mark) System.err.println("n2.mark!!!");
               if(!allNodes.contains(n2)) {
                   System.err.println("Node "+n2.ident+" in a link but not in allNodes!!!");
                   n.prelinks.removeElementAt(j);
                   n.preroles.removeElementAt(j);j--;
               }
            }
        }
    }
     
     public void letsgo() {
      if(doclist==null || "".equals(doclist)) return;
      GetNodes gn=new GetNodes();

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // GetNodes gets the same keyword vectors by reference.
      gn.use_keywords=use_keywords;
      gn.terms=terms;
      gn.term_nodes=term_nodes;
      gn.tkwds=tkwds;
      gn.tkptr=tkptr;

        // get nodes with their links & their number
      allNodes = new Vector();
      gn.getAllNodesFromDoclist(allNodes, new File(doclist));
      if(allNodes.size()==0) {setCursor(Cursor.getDefaultCursor()); return;}
      System.out.println("There are "+allNodes.size()+" documents.");
      // Pruning runs before keywords are added, so keyword pseudo-nodes are never pruned.
      if(del_nodes) deleteNodes(allNodes);
       // 16 matches nb_clusters and DIMX*DIMY. This count is taken after deleteNodes runs. Every
       // early return restores the default cursor.
       if(allNodes.size() < 16) {
        // doc list not found or error during get all nodes
        System.err.println("allNodes.size() < nb_clusters !!!");
        setCursor(Cursor.getDefaultCursor());
            return;
       }

      /* 2. Init */
      nb_clusters=16;
      clusters=new Cluster[nb_clusters];

      if(use_keywords) {
          addKeywordLinks(allNodes);
      }

      ///////////////// ищем повторяющиеся связи между одними и теми же узлами и мерджим их
      System.out.println("checking links unicity");
      int i,j,k;
          for(i=0;i<allNodes.size();i++) {
        Node iNode=(Node)allNodes.elementAt(i);
         if(iNode.prelinks!=null) {
        for(j=0;j<iNode.prelinks.size();j++) {
          Node jNode=(Node)iNode.prelinks.elementAt(j);
          for(k=j+1;k<iNode.prelinks.size();k++) {
              if(jNode==iNode.prelinks.elementAt(k)) {
                  String role1=(String)iNode.preroles.elementAt(j);
                  String role2=(String)iNode.preroles.elementAt(k);
                  String newrole; // для сохранения отношений, связывающих 2 ноды
                  if(role1!=null && !role1.equals(role2)) {
                     // Example: includes (4) plus has_for_author (3) gives "KEYWORD7.0", which
                     // strength reads back as 7.0; a null second role counts as 1.
                     newrole="KEYWORD"+String.valueOf(Clustering.strength(role1)+Clustering.strength(role2));
                         iNode.preroles.setElementAt(newrole,j);
              System.out.println("merged 2 links between "+iNode.ident+" and "+jNode.ident);
                  }
                  iNode.prelinks.removeElementAt(k);
                  // k-- because the removal shifts the later links left.
                  iNode.preroles.removeElementAt(k);k--;
              }
          }
        }
         }
          }
          // prelinks becomes links as the same Vector, and each role string becomes a MyFloat
          // weight in the same order. Both pre-lists are then set to null, so only links and roles
          // remain.
          for(i=0;i<allNodes.size();i++) {
        Node iNode=(Node)allNodes.elementAt(i);
         if(iNode.prelinks!=null) {
             iNode.links=iNode.prelinks;
         }
         if(iNode.preroles!=null)
         for(j=0;j<iNode.preroles.size();j++)
         iNode.roles.addElement(new MyFloat(Clustering.strength((String)iNode.preroles.elementAt(j))));
         iNode.prelinks=null;iNode.preroles=null;
          }
      /* Partitionnement */
      float init_alpha = 2f;
      NoisingPartitioning np=new NoisingPartitioning(this,ALGO_PARTITIONING,allNodes,clusters,init_alpha,use_keywords);
      // Go stays disabled until endClustering runs.
      bok.setEnabled(false);
      np.start();
     }



    /**
     * Expects the clusters and allNodes from letsgo. Fake nodes and their links are removed before
     * centres are chosen, so a keyword node can never become a centre or add to a centre's weight.
     */
    public void endClustering() {
      if(use_keywords && keyword_nodes!=null) {
          // delete keyword_nodes and related links from clusters and allNodes
          del_keyword_nodes(allNodes,clusters);
      }
      modifClusterCenters(clusters);
      saveGrid();
      bok.setEnabled(true);
      setCursor(Cursor.getDefaultCursor());
    }

    // открываем диалоговое окно для выбора доклиста, записываем его имя в соответствующий textbox
    public void openDlg() {
     // show() blocks until the dialog closes; getFile() returns null on cancel, and the field is
     // then left unchanged.
     FileDialog dlg=new FileDialog(this,"Open document list",FileDialog.LOAD);
     dlg.show();
     String sf=dlg.getFile();
     String sdir=dlg.getDirectory();
     if(sf!=null) {
      File f;
      if(sdir!=null) f=new File(sdir,sf);
      else f=new File(sf);
      doclist_field.setText(f.getPath());
     }
    }

    /**
     * The commands "OK" and "open" are the ones set on the buttons in init.
     */
    public void actionPerformed(ActionEvent event) {
     String command=event.getActionCommand();
     System.out.println("command: "+command);
     if(command.equals("OK")) {
            if(keywords_choice.getSelectedIndex()==0) {
                use_keywords=false;
            } else {
                use_keywords=true;
                // New vectors are made for each run, so keywords from an earlier run are not
                // carried into this one.
                terms=new Vector();
                term_nodes=new Vector();
                tkwds=new Vector();
                tkptr=new Vector();
            }
      if(delnodes_choice.getSelectedIndex()==0) {
          del_nodes=false;
      } else {
          del_nodes=true;
          // Index 1 gives 2 and index 2 gives 3, matching the labels.
          del_nb_links=delnodes_choice.getSelectedIndex()+1;
      }
      doclist=doclist_field.getText();
      delfirst=delfirst_chk.getState();
      letsgo();
     }
     else if(command.equals("open")) {
            openDlg();
     }
    }
    
    /**
     * With no arguments the window just waits. Otherwise args[0] is the doclist and an optional
     * args[1] replaces the output file, and the run starts at once with keywords on and no
     * pruning, ignoring the window's choices.
     */
    public static void main(String[] args) {
      Clustering clus=new Clustering();
      clus.init();
      clus.show();
      if(args.length>0) {
        clus.doclist=args[0];
        if(args.length>1) {
            clus.gridFilename=args[1];
        }
          clus.use_keywords=true;
          clus.terms=new Vector();
          clus.term_nodes=new Vector();
          clus.tkwds=new Vector();
          clus.tkptr=new Vector();
        clus.del_nodes=false;
        clus.letsgo();
      }
    }
}
