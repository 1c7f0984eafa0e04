/*
 * Partitions a graph of Node objects joined by weighted links into 16 clusters laid out on a 4 by
 * 4 grid. It runs on its own thread and reports progress and completion to the Clustering object
 * it is given. A partition's cost is a squared imbalance term for each cluster plus alpha times,
 * for each cut link, its weight multiplied by the grid distance between the two clusters.
 * noisingPartitioning seeds a random partition and repairs the link lists, then repeats local
 * descent under randomly perturbed weights and keeps the cheapest partition found.
 * recursPartitioning applies this level by level, splitting each cluster that has more than 16
 * real nodes into its own sub-grid. Node.mark is scratch state reused by several methods, each of
 * which resets it before setting it.
 */
package clustering;

import java.util.Random;
import java.util.Vector;

/**
 * Thread subclass whose constructor only stores its arguments. run() works on the caller's node
 * vector and cluster array, filling them in place.
 */
public class NoisingPartitioning extends java.lang.Thread {

    /**
     * Deepest zoom level recursPartitioning reaches. Level 1 is the top partition, so at most
     * three nested levels are built.
     */
    final int MAX_ZOOM = 3;
    /**
     * Grid width and height. Cluster i sits at x = i % DIMX, y = i / DIMX, so cluster 6 is at (2,
     * 1).
     */
    final int DIMX = 4;
    final int DIMY = 4;
    final int MAX_NB_AGENTS = DIMX * DIMY;


    /////////////////////////////////////////  CLUSTERING PARAMETERS ///////////////////////////////////////////
    boolean use_keywords = false; // use the keywords for clustering evaluation and comparison ?
    boolean use_exchanges = false; // use exchanges in descent
    ////////////////////////////////////// END OF CLUSTERING PARAMETERS /////////////////////////////////////////



    ////////////////////////////////////// ATTRIBUTES AND CONSTRUCTEUR  /////////////////////////////////////////

    Clustering clusframe;
    /**
     * Value 2 selects a single flat noisingPartitioning. Any other value runs recursPartitioning
     * from zoom 1.
     */
    int init_method;
    Vector init_nodes;
    /**
     * Filled in place, since noisingPartitioning writes new Cluster objects into its slots. It
     * needs at least MAX_NB_AGENTS entries.
     */
    Cluster[] init_clusters;
    /**
     * Weight of the cut-link term. 0 means noisingPartitioning picks its default: 0.17 with
     * keywords, 0.2 without.
     */
    float init_alpha;

    public NoisingPartitioning(Clustering clusframe, int init_method, Vector init_nodes, Cluster[] init_clusters, float init_alpha, boolean use_keywords) {
	this.clusframe = clusframe;
	this.init_method = init_method;
	this.init_nodes = init_nodes;
	this.init_clusters = init_clusters;
	this.init_alpha = init_alpha;
	this.use_keywords = use_keywords;
    }

    /**
     * endClustering is called after either path returns, including the early returns
     * noisingPartitioning makes on bad input.
     */
    public void run() {
	if (init_method == 2) noisingPartitioning(init_nodes, init_clusters, init_alpha);
	else recursPartitioning(init_nodes, init_clusters, null, 1, init_alpha); 
	clusframe.endClustering();
    }


    ///////////////////////////////////// END OF ATTRIBUTES AND CONSTRUCTEUR /////////////////////////////////////


    //////////////////////////////////////////////// UTILS ///////////////////////////////////////////////////////

    Random rand = new Random();
    /**
     * Shifts nextInt into 0..4294967295 and divides by a bucket width of 4294967295/n + 1, where n
     * = high - low + 1. For (0,1) the width is 2147483648, so the lower half gives 0 and the upper
     * half gives 1.
     */
    private int randomIntBetween(int low, int high) { return (int) (low + ((((long) rand.nextInt()) - Integer.MIN_VALUE) / (4294967295L / (high - low + 1) + 1))); } // uniform int
    /**
     * Divides the same shifted value by 4294967295/(high - low), so the result spans low to high
     * inclusive. For (1,5), 0 maps to 1 and 4294967295 maps to 5.
     */
    private float randomFloatBetween(float low, float high) { return low + ((((long) rand.nextInt()) - Integer.MIN_VALUE) / (4294967295f / (high - low))); } // uniform float

    /**
     * Squared deviation of a cluster size from the mean size, divided by the mean. With mean 10,
     * size 13 costs 0.9 and size 10 costs 0.
     */
    private static float balance_cost(int nb, float moyna) { return (nb-moyna) * (nb-moyna) / moyna; }

    /**
     * Mean number of non-fake nodes per cluster, the target size in keyword mode. For example, 40
     * real nodes over 16 clusters gives 2.5.
     */
    private float calc_moyna(Vector allNodes, int nb_clusters) {
	float moyna = 0;
	for (int i=0;i<allNodes.size();i++) { Node iNode = (Node) allNodes.elementAt(i); if (!iNode.fake) moyna += 1; }
	return moyna / nb_clusters;
    }

    // local search: moves nodes (or exchanges pairs of nodes) between clusters as long as the cost decreases
    private void descent(Vector allNodes, Cluster[] clusters, int nb_clusters, float alpha) {
	// Caps the outer loop at 5000 rounds so a cycle of moves cannot run forever.
	int nb_loops_for_bug = 0;
	float change_best_score = 0;
	// tdimbalance2[k] caches the balance change of adding one node to cluster k. It is computed
	// once per call and refreshed only for the two clusters a move touches.
	float[] tdimbalance2 = new float[nb_clusters];
	// Holds each neighbour's current distance for the node being scored. It is replaced by a
	// larger array when a node has more links than its length.
	double[] tdcutlinks2 = new double[100];
	float moyna;
	if (use_keywords) moyna = calc_moyna(allNodes, nb_clusters);
	else moyna = (float) allNodes.size() / nb_clusters;
	int i;
	// balance cost change when a real node joins each cluster
	for (i=0;i<nb_clusters;i++) {
	    if (use_keywords) tdimbalance2[i] = balance_cost(clusters[i].nbreal+1, moyna) - balance_cost(clusters[i].nbreal, moyna);
	    else tdimbalance2[i] = balance_cost(clusters[i].nodes.size()+1, moyna) - balance_cost(clusters[i].nodes.size(), moyna);
	}
	boolean change = true;
	while (change) {
	    change = false;
	    for (i=0;i<allNodes.size();i++) ((Node) allNodes.elementAt(i)).mark = false;
	    for (i=0;i<nb_clusters;i++) {
		Cluster ag = clusters[i];
		float dimbalance1;
		// Balance change of removing one node from this cluster, recomputed after each move out of
		// it.
		if (use_keywords) dimbalance1 = balance_cost(ag.nbreal-1, moyna) - balance_cost(ag.nbreal, moyna);
		else dimbalance1 = balance_cost(ag.nodes.size()-1, moyna) - balance_cost(ag.nodes.size(), moyna);
		for (int j=0;j<ag.nodes.size();j++) {
		    Node jNode = (Node) ag.nodes.elementAt(j);
		    int best_k = -1;
		    // Starts at 1000 rather than 0, so best_k names the cheapest other cluster even when
		    // no move improves. The exchange branch then uses that cluster as its swap target.
		    float best_score = 1000;
		    if (jNode.links.size() > tdcutlinks2.length) tdcutlinks2 = new double[jNode.links.size()];
		    int l;
		    // current distances from the node's cluster to its neighbours' clusters
		    for (l=0;l<jNode.links.size();l++) { Node lNode = (Node) jNode.links.elementAt(l);
			int dx2 = ag.x - lNode.master.x; int dy2 = ag.y - lNode.master.y;
			tdcutlinks2[l] = Math.sqrt(dx2*dx2 + dy2*dy2); }
		    int k;
		    for (k=0;k<nb_clusters;k++) { if (k == i) continue;
			float dimbalance;
			// A fake node's move is scored by its links alone, with no balance term.
			if (jNode.fake) dimbalance = 0; else dimbalance = dimbalance1;
			if (!jNode.fake) dimbalance += tdimbalance2[k];
			float dcutlinks = 0;
			for (l=0;l<jNode.links.size();l++) { Node lNode = (Node) jNode.links.elementAt(l);
			    float linkweight = ((MyFloat) jNode.roles.elementAt(l)).val;
			    int dx1 = lNode.master.x - clusters[k].x; int dy1 = lNode.master.y - clusters[k].y;
			    // Adds weight times (distance to cluster k minus current distance). With ag at
			    // (0,0), k at (1,0) and a weight-2 neighbour already in k, the term is 2 * (0 - 1)
			    // = -2.
			    dcutlinks = (float) (dcutlinks + linkweight * (Math.sqrt(dx1*dx1 + dy1*dy1) - tdcutlinks2[l])); }
			float temp_score;
			if ((temp_score = dimbalance + alpha * dcutlinks) < best_score) { best_score = temp_score; best_k = k; }
		    }
		    // The small negative threshold keeps float rounding from triggering moves that change
		    // nothing.
		    if (best_score < -1e-05) {
			// move the node to the best cluster
			jNode.master = clusters[best_k];
			clusters[best_k].nodes.addElement(jNode);
			// Removing at j shifts later nodes down, so the j-- below rescans index j. The moved
			// node is appended to best_k and may be examined again when that cluster is scanned
			// later in this pass.
			ag.nodes.removeElementAt(j);
			if (!jNode.fake) {
			    clusters[best_k].nbreal++;
			    ag.nbreal--;
			    // Sizes have changed, so the removal cost for ag and the addition costs of both
			    // clusters are refreshed before the next node is scored.
			    if (use_keywords) dimbalance1 = balance_cost(ag.nbreal-1, moyna) - balance_cost(ag.nbreal, moyna);
			    else dimbalance1 = balance_cost(ag.nodes.size()-1, moyna) - balance_cost(ag.nodes.size(), moyna);
			    if (use_keywords) tdimbalance2[i] = balance_cost(clusters[i].nbreal+1, moyna) - balance_cost(clusters[i].nbreal, moyna);
			    else tdimbalance2[i] = balance_cost(clusters[i].nodes.size()+1, moyna) - balance_cost(clusters[i].nodes.size(), moyna);
			    if (use_keywords) tdimbalance2[best_k] = balance_cost(clusters[best_k].nbreal+1, moyna) - balance_cost(clusters[best_k].nbreal, moyna);
			    else tdimbalance2[best_k] = balance_cost(clusters[best_k].nodes.size()+1, moyna) - balance_cost(clusters[best_k].nodes.size(), moyna);
			}
			// mark the neighbours in already visited clusters so they are examined again
			for (l=0;l<jNode.links.size();l++) { Node lNode = (Node) jNode.links.elementAt(l);
			    float linkweight = ((MyFloat) jNode.roles.elementAt(l)).val;
			    // Only neighbours in clusters earlier in row-major order are marked, as later
			    // clusters are still scanned this pass. Links with weight at or below (neighbour
			    // degree - 1)/20 are ignored, so a neighbour with 11 links needs a weight above
			    // 0.5.
			    if ((lNode.master.y < ag.y || lNode.master.y == ag.y && lNode.master.x < ag.x) && jNode.master != lNode.master && linkweight > (lNode.links.size()-1) / 20.0) lNode.mark = true; }
			j--;
			change = true;
			change_best_score = best_score;
		    }
		    else if (use_exchanges && best_k != -1) {
			// try to exchange the node with a node of the best cluster
			k = best_k;
			// Swapping nodes with the same fake flag leaves every cluster size unchanged, so
			// balance cancels and the cut change alone is scored. Starting at 0 keeps only
			// improving swaps.
			best_score = 0;
			int best_m = -1;
			for (int m=0;m<clusters[k].nodes.size();m++) { Node mNode = (Node) clusters[k].nodes.elementAt(m);
			    if (mNode.fake != jNode.fake) continue;
			    float dcutlinks = 0;
			    // A link between jNode and mNode is skipped on both sides: after the swap they
			    // still sit in ag and k, so its distance is unchanged.
			    for (l=0;l<jNode.links.size();l++) { Node lNode = (Node) jNode.links.elementAt(l); if (lNode == mNode) continue;
				float linkweight = ((MyFloat) jNode.roles.elementAt(l)).val;
				int dx1 = lNode.master.x - clusters[k].x; int dy1 = lNode.master.y - clusters[k].y;
				dcutlinks = (float) (dcutlinks + linkweight * (Math.sqrt(dx1*dx1 + dy1*dy1) - tdcutlinks2[l])); }
			    for (l=0;l<mNode.links.size();l++) { Node lNode = (Node) mNode.links.elementAt(l); if (lNode == jNode) continue;
				float linkweight = ((MyFloat) mNode.roles.elementAt(l)).val;
				int dx1 = lNode.master.x - ag.x; int dy1 = lNode.master.y - ag.y;
				// For mNode's links the change is the distance to ag minus the distance to its
				// current cluster k.
				int dx2 = clusters[k].x - lNode.master.x; int dy2 = clusters[k].y - lNode.master.y;
				dcutlinks = (float) (dcutlinks + linkweight * (Math.sqrt(dx1*dx1 + dy1*dy1) - Math.sqrt(dx2*dx2 + dy2*dy2))); }
			    if (dcutlinks < best_score) { best_score = dcutlinks; best_m = m; }
			}
			if (best_score < -1e-05) {
			    Node mNode = (Node) clusters[best_k].nodes.elementAt(best_m);
			    ag.nodes.removeElementAt(j);
			    clusters[best_k].nodes.removeElementAt(best_m);
			    jNode.master = clusters[best_k];
			    // Each node is inserted at the other's former index, so both lists keep their
			    // lengths. j is not decremented, so mNode, now at j, is not scored again until the
			    // next round.
			    clusters[best_k].nodes.insertElementAt(jNode, best_m);
			    mNode.master = ag;
			    ag.nodes.insertElementAt(mNode, j);
			    for (l=0;l<jNode.links.size();l++) { Node lNode = (Node) jNode.links.elementAt(l);
				float linkweight = ((MyFloat) jNode.roles.elementAt(l)).val;
				if ((lNode.master.y < ag.y || lNode.master.y == ag.y && lNode.master.x < ag.x) && jNode.master != lNode.master && linkweight > (lNode.links.size()-1) / 20.0) lNode.mark = true; }
			    for (l=0;l<mNode.links.size();l++) { Node lNode = (Node) mNode.links.elementAt(l);
				float linkweight = ((MyFloat) mNode.roles.elementAt(l)).val;
				if ((lNode.master.y < ag.y || lNode.master.y == ag.y && lNode.master.x < ag.x) && mNode.master != lNode.master && linkweight > (lNode.links.size()-1) / 20.0) lNode.mark = true; }
			    change = true;
			    change_best_score = best_score;
			}
		    }
		}
	    }
	    if (change) {
		// second pass on the marked nodes only
		for (i=0;i<nb_clusters;i++) {
		    Cluster ag = clusters[i];
		    float dimbalance1;
		    if (use_keywords) dimbalance1 = balance_cost(ag.nbreal-1, moyna) - balance_cost(ag.nbreal, moyna);
		    else dimbalance1 = balance_cost(ag.nodes.size()-1, moyna) - balance_cost(ag.nodes.size(), moyna);
		    for (int j=0;j<ag.nodes.size();j++) {
			// Marks come from the first pass on neighbours of moved or swapped nodes. A node moved
			// here keeps its mark.
			if (!((Node) ag.nodes.elementAt(j)).mark) continue;
			Node jNode = (Node) ag.nodes.elementAt(j);
			int best_k = -1;
			// Starts at 0 here, so best_k is set only for an improving move.
			float best_score = 0;
			if (jNode.links.size() > tdcutlinks2.length) tdcutlinks2 = new double[jNode.links.size()];
			int l;
			for (l=0;l<jNode.links.size();l++) { Node lNode = (Node) jNode.links.elementAt(l);
			    int dx2 = ag.x - lNode.master.x; int dy2 = ag.y - lNode.master.y;
			    tdcutlinks2[l] = Math.sqrt(dx2*dx2 + dy2*dy2); }
			for (int k=0;k<nb_clusters;k++) { if (k == i) continue;
			    float dimbalance;
			    if (jNode.fake) dimbalance = 0; else dimbalance = dimbalance1;
			    if (!jNode.fake) dimbalance += tdimbalance2[k];
			    float dcutlinks = 0;
			    for (l=0;l<jNode.links.size();l++) { Node lNode = (Node) jNode.links.elementAt(l);
				float linkweight = ((MyFloat) jNode.roles.elementAt(l)).val;
				int dx1 = lNode.master.x - clusters[k].x; int dy1 = lNode.master.y - clusters[k].y;
				dcutlinks = (float) (dcutlinks + linkweight * (Math.sqrt(dx1*dx1 + dy1*dy1) - tdcutlinks2[l])); }
			    float temp_score;
			    if ((temp_score = dimbalance + alpha * dcutlinks) < best_score) { best_score = temp_score; best_k = k; }
			}
			if (best_score < -1e-05) {
			    jNode.master = clusters[best_k];
			    clusters[best_k].nodes.addElement(jNode);
			    ag.nodes.removeElementAt(j);
			    if (!jNode.fake) {
				clusters[best_k].nbreal++;
				ag.nbreal--;
				if (use_keywords) dimbalance1 = balance_cost(ag.nbreal-1, moyna) - balance_cost(ag.nbreal, moyna);
				else dimbalance1 = balance_cost(ag.nodes.size()-1, moyna) - balance_cost(ag.nodes.size(), moyna);
				if (use_keywords) tdimbalance2[i] = balance_cost(clusters[i].nbreal+1, moyna) - balance_cost(clusters[i].nbreal, moyna);
				else tdimbalance2[i] = balance_cost(clusters[i].nodes.size()+1, moyna) - balance_cost(clusters[i].nodes.size(), moyna);
				if (use_keywords) tdimbalance2[best_k] = balance_cost(clusters[best_k].nbreal+1, moyna) - balance_cost(clusters[best_k].nbreal, moyna);
				else tdimbalance2[best_k] = balance_cost(clusters[best_k].nodes.size()+1, moyna) - balance_cost(clusters[best_k].nodes.size(), moyna);
			    }
			    j--;
			    change = true;
			    change_best_score = best_score;
			}
		    }
		}
	    }
	    // On reaching the cap, the last accepted score is printed and the loop ends with the
	    // partition as it stands.
	    if (++nb_loops_for_bug > 5000) {
		System.err.println("Too many loops in descent... is there a bug ?");
		System.err.println("best_score was: "+change_best_score);
		change = false;
	    }
	}
    }


    /**
     * Computes from scratch the cost descent changes step by step. Marks make each undirected link
     * count once, from whichever endpoint comes first in allNodes. A weight-2 link between
     * clusters at (0,0) and (1,1) adds 2 * 1.414 = 2.83 before alpha.
     */
    private float eval_cost(Vector allNodes, Cluster[] clusters, int nb_clusters, float alpha) {
	float dimbalance = 0;

	int i;
	if (use_keywords) {
 	    float moyna = calc_moyna(allNodes, nb_clusters);
	    for (i=0;i<nb_clusters;i++) { dimbalance += balance_cost(clusters[i].nbreal, moyna); }
	}
	else {
 	    float moyna = (float) allNodes.size() / nb_clusters;
	    for (i=0;i<nb_clusters;i++) { dimbalance += balance_cost(clusters[i].nodes.size(), moyna); }
	}

	float dcutlinks = 0;
	for (i=0;i<allNodes.size();i++) ((Node) allNodes.elementAt(i)).mark = false;
	for (i=0;i<allNodes.size();i++)
	{
	    Node iNode = (Node) allNodes.elementAt(i);
	    for (int j=0;j<iNode.links.size();j++) { Node jNode = (Node) iNode.links.elementAt(j); if (!jNode.mark && iNode.master != jNode.master) {
		float agdist = (float) Math.sqrt(Math.pow(iNode.master.x - jNode.master.x, 2) + Math.pow(iNode.master.y - jNode.master.y, 2));
		dcutlinks += ((MyFloat) iNode.roles.elementAt(j)).val * agdist; } }
	    iNode.mark = true;
	}
	return dimbalance + alpha * dcutlinks;
    }



    /**
     * Requires at least 16 nodes and at least 16 slots in clusters. links and roles are parallel
     * vectors of neighbours and MyFloat weights, and every cleanup below removes from both at the
     * same index to keep them aligned.
     */
    public void noisingPartitioning(Vector allNodes, Cluster[] clusters, float init_alpha) {
    // system parameters
	float MAX_RATE = 5;
	float MIN_RATE = 1.1f;
	// The loop stops after STOP_COUNT rounds without improvement, or once rate falls below
	// MIN_RATE. Rate drops by (5 - 1.1)/100 = 0.039 per round, so about 100 rounds at most.
	int MAX_ITER   = 100;
	int STOP_COUNT = 15;
	float ALPHA;	
	if (init_alpha != 0) ALPHA = init_alpha;
	else ALPHA = use_keywords ? 0.17f : 0.2f;

	System.out.println("noising partioning");

	int nb_clusters = MAX_NB_AGENTS;

	// Returns early, leaving clusters unfilled, when there are fewer nodes than clusters, since
	// seeding draws one node per cluster.
	if (allNodes.size() < nb_clusters) { System.err.println("allNodes.size() < nb_clusters !!!"); return; }

	int i,j,k;

// checking if there is no non-existent nodes in links
	for (i=0;i<allNodes.size();i++) { Node iNode = (Node) allNodes.elementAt(i); for (j=0;j<iNode.links.size();j++) { Node jNode = (Node) iNode.links.elementAt(j);
		// j-- rechecks the entry that shifted into the removed slot.
		if (jNode == null) { System.err.println("Null link !!!"); iNode.links.removeElementAt(j); iNode.roles.removeElementAt(j); j--; }
		else if (!allNodes.contains(jNode)) { System.err.println("Node "+jNode.ident+" not in allNodes!!!"); iNode.links.removeElementAt(j); iNode.roles.removeElementAt(j); j--; }
	} }

	System.out.println("creating clusters and place them randomly on the map");
	for (i=0;i<allNodes.size();i++) { Node iNode = (Node) allNodes.elementAt(i); iNode.mark = false; }
	// Re-draws while the drawn node is marked. Nodes still unmarked after seeding are spread over
	// random clusters by the next loop.
	for (i=0;i<nb_clusters;i++) { int ind = randomIntBetween(0,allNodes.size()-1); while (((Node) allNodes.elementAt(ind)).mark) ind = randomIntBetween(0,allNodes.size()-1);
	    clusters[i] = new Cluster((Node) allNodes.elementAt(ind));
	    clusters[i].x = i % DIMX;
	    clusters[i].y = i / DIMX;
	}

	System.out.println("linking randomly nodes and clusters");
	for (i=0;i<allNodes.size();i++) { Node iNode = (Node) allNodes.elementAt(i); if (iNode.mark) { continue; } int ind = randomIntBetween(0,nb_clusters-1);
		iNode.mark = true; iNode.master = clusters[ind]; clusters[ind].nodes.addElement(iNode); }
	// In keyword mode the balance uses nbreal, so calc_nbreal runs once membership is set.
	for (i=0;i<nb_clusters && use_keywords;i++) { clusters[i].calc_nbreal(); }

	System.out.println("checking links symetry");
	for (i=0;i<allNodes.size();i++) { Node iNode = (Node) allNodes.elementAt(i);
	    for (j=0;j<iNode.links.size();j++) { Node jNode = (Node) iNode.links.elementAt(j); if (jNode == null) { System.err.println("Null link !!!"); iNode.links.removeElementAt(j); iNode.roles.removeElementAt(j); j--; continue; }
		// A missing reverse link is added with a copy of this weight. When both directions exist
		// with different weights, the reverse side takes this side's value.
		if ((k=jNode.links.indexOf(iNode)) == -1) { jNode.links.addElement(iNode); jNode.roles.addElement(new MyFloat(((MyFloat) iNode.roles.elementAt(j)).val)); }
		else if (((MyFloat) iNode.roles.elementAt(j)).val != ((MyFloat) jNode.roles.elementAt(k)).val) {
		    System.err.println("Links with different weight between "+jNode.ident+" and "+iNode.ident+" ...changing the weight...");
		    ((MyFloat) jNode.roles.elementAt(k)).val = ((MyFloat) iNode.roles.elementAt(j)).val; } } }
// checking if there are no doubles in links
	System.out.println("checking links unicity");
	// Keeps the first link from a node to a given neighbour and removes later copies with their
	// weights.
	for (i=0;i<allNodes.size();i++) { Node iNode = (Node) allNodes.elementAt(i); for (j=0;j<iNode.links.size();j++) { Node jNode = (Node) iNode.links.elementAt(j); for (k=j+1;k<iNode.links.size();k++) {
		    if (jNode == iNode.links.elementAt(k)) { System.err.println("Link duplicated from "+iNode.ident+" to "+jNode.ident+" ...deleting one..."); iNode.links.removeElementAt(k); iNode.roles.removeElementAt(k); k--; } } } }

	System.out.println("creating original data save");
	// create an original data save
	Vector vr;
	// Copies the weights into new MyFloat objects. The noise step multiplies the live MyFloat
	// values in place, and this copy restores them.
	Vector[] orig_weights = new Vector[allNodes.size()];
	for (i=0;i<allNodes.size();i++) { vr = ((Node) allNodes.elementAt(i)).roles; orig_weights[i] = new Vector();
	    for (j=0;j<vr.size();j++) orig_weights[i].addElement(new MyFloat(((MyFloat) vr.elementAt(j)).val)); }
	// end of original data save

	float rate = MAX_RATE;
	float drate = (MAX_RATE - MIN_RATE)/MAX_ITER;
	int counter = 0;
	float current_cost;

	
	// The first descent from the random start gives the initial best partition.
	descent(allNodes, clusters, nb_clusters, ALPHA);
	// record the best solution
	System.out.println("record the best solution");
	Cluster[] best_clusters = new Cluster[nb_clusters];
	// The snapshot clones each node vector, so later moves do not change it. master pointers are
	// not saved, and they are reset whenever the snapshot is restored.
	for (i=0;i<nb_clusters;i++) { best_clusters[i] = new Cluster(); best_clusters[i].centerURL = new String(clusters[i].centerURL); best_clusters[i].title = new String(clusters[i].title); best_clusters[i].nodes = (Vector) clusters[i].nodes.clone(); best_clusters[i].nbreal = clusters[i].nbreal; }
	float best_cost = eval_cost(allNodes, clusters, nb_clusters, ALPHA);

	System.out.println("Current cost: "+best_cost);
	clusframe.progress("Current cost: "+best_cost);


	while (counter < STOP_COUNT && rate >= MIN_RATE) {

	    // add noise to the link weights
	    for (i=0;i<allNodes.size();i++) ((Node) allNodes.elementAt(i)).mark = false;
	    for (i=0;i<allNodes.size();i++) { Node iNode = (Node) allNodes.elementAt(i); vr = iNode.roles;
		for (j=0;j<vr.size();j++) { Node jNode = (Node) iNode.links.elementAt(j); if (jNode.mark) continue;
		// z is drawn in 1..rate and inverted half the time, so with rate 5 a weight of 2 can
		// become anything from 0.4 to 10. The reverse link gets the same value, and marked nodes
		// are skipped so each pair is noised once.
		float z = randomFloatBetween(1,rate); if (randomIntBetween(0,1) == 0) z = 1/z; ((MyFloat) vr.elementAt(j)).val *= z;
		k = jNode.links.indexOf(iNode);
		// Abandons the whole partitioning if a link has no reverse.
		if (k == -1) { System.err.println("No link from "+jNode.url+" to "+iNode.url+", but one in the other direction !!!"); return; }
		((MyFloat) jNode.roles.elementAt(k)).val = ((MyFloat) vr.elementAt(j)).val; }
		iNode.mark = true; }

	    // Even rounds restart from the best partition; odd rounds continue from the current one.
	    if (counter % 2 == 0) { for (i=0;i<nb_clusters;i++) { clusters[i].centerURL = new String(best_clusters[i].centerURL); clusters[i].title = new String(best_clusters[i].title); clusters[i].nodes = (Vector) best_clusters[i].nodes.clone(); clusters[i].nbreal = best_clusters[i].nbreal; for (j=0;j<clusters[i].nodes.size();j++) ((Node) clusters[i].nodes.elementAt(j)).master = clusters[i]; }
		    descent(allNodes, clusters, nb_clusters, ALPHA); } else descent(allNodes, clusters, nb_clusters, ALPHA);
	    // Restores the original weights by index, which depends on the link lists being unchanged
	    // since the save. The descent that follows settles the noisy solution under the true
	    // weights.
	    for (i=0;i<allNodes.size();i++) { vr = ((Node) allNodes.elementAt(i)).roles; for (j=0;j<vr.size();j++) { ((MyFloat) vr.elementAt(j)).val = ((MyFloat) orig_weights[i].elementAt(j)).val; } }
	    descent(allNodes, clusters, nb_clusters, ALPHA);

	    current_cost = eval_cost(allNodes, clusters, nb_clusters, ALPHA);
	    System.out.println("Current cost: "+current_cost);
	    clusframe.progress("Current cost: "+current_cost);

	    // An improvement resets counter to 0, so the next round restarts from this new best.
	    if (current_cost < best_cost) {
		System.out.println("This is an improvement !");
		best_cost = current_cost;
		for (i=0;i<nb_clusters;i++) { best_clusters[i].centerURL = new String(clusters[i].centerURL); best_clusters[i].title = new String(clusters[i].title); best_clusters[i].nodes = (Vector) clusters[i].nodes.clone(); best_clusters[i].nbreal = clusters[i].nbreal; }
		counter = 0;
	    }
	    else { counter++; }

	    rate = rate - drate;

	}

	// Writes the best snapshot back and repoints every member's master, so callers get the best
	// partition rather than the last one tried.
	for (i=0;i<nb_clusters;i++) { clusters[i].centerURL = new String(best_clusters[i].centerURL); clusters[i].title = new String(best_clusters[i].title); clusters[i].nodes = (Vector) best_clusters[i].nodes.clone(); clusters[i].nbreal = best_clusters[i].nbreal; for (j=0;j<clusters[i].nodes.size();j++) ((Node) clusters[i].nodes.elementAt(j)).master = clusters[i]; }
	System.out.println("Best cost: "+best_cost);
	clusframe.progress("Best cost: "+best_cost);
	System.out.println("");

	// remove the links between real nodes of different clusters
	for (i=0;i<allNodes.size();i++) { Node iNode = (Node) allNodes.elementAt(i); for (j=0;j<iNode.links.size();j++) { Node jNode = (Node) iNode.links.elementAt(j); if (!jNode.fake && !iNode.fake) if (iNode.master!=jNode.master) { iNode.links.removeElementAt(j); iNode.roles.removeElementAt(j); j--; } } }

	return;

    } //noisingPartitioning()

    /**
     * zoom counts levels from 1. precclusters is the parent level's array, null at the top.
     */
    public void recursPartitioning(Vector nodes, Cluster[] clusters, Cluster[] precclusters, int zoom, float init_alpha) {
	noisingPartitioning(nodes, clusters, init_alpha);
	int i;
	for (i=0;i<clusters.length;i++) clusters[i].precClusters = precclusters;
	// Recurses only below MAX_ZOOM and only for clusters holding more than 16 real nodes, so each
	// sub-call has enough nodes to seed 16 clusters.
	if (zoom < MAX_ZOOM)
	for (i=0;i<clusters.length;i++) { Vector selectedNodes = new Vector();
	    int j,nbreal = 0;
	    // Selects the real members of this cluster. Fake nodes are added below only in keyword
	    // mode.
	    for (j=0;j<nodes.size();j++) if (((Node) nodes.elementAt(j)).master == clusters[i] && !((Node) nodes.elementAt(j)).fake) { nbreal++; selectedNodes.addElement(nodes.elementAt(j)); }
	    if (nbreal>MAX_NB_AGENTS) {
	    	if (use_keywords)
		for (j=0;j<nodes.size();j++) {
		    Node jNode = (Node) nodes.elementAt(j);
		    if (jNode.fake && jNode.master == clusters[i]) {
			// The fake node's links into this cluster are appended to the clone and removed from
			// the original, and each such neighbour's link is redirected to the clone. The clone's
			// roles reuse the same MyFloat objects.
			Node newNode = jNode.clone2();
			int k;
			for (k=0;k<jNode.links.size();k++) { Node kNode = (Node) jNode.links.elementAt(k); if (kNode.master==clusters[i]) {
			    newNode.links.addElement(kNode); newNode.roles.addElement(jNode.roles.elementAt(k));
			    int l; for (l=0;l<kNode.links.size();l++) if (kNode.links.elementAt(l)==jNode) { kNode.links.setElementAt(newNode,l); }
			    jNode.links.removeElementAt(k); jNode.roles.removeElementAt(k); k--;
			}}
			selectedNodes.addElement(newNode);
		    }
		    else if (jNode.fake && jNode.master != clusters[i]) {
			int k = 0; boolean haslink = false;
			// Checks whether this outside fake node links into the cluster. Only such nodes get a
			// clone in the sub-problem.
			for (;!haslink && k<jNode.links.size();k++) { if (((Node) jNode.links.elementAt(k)).master == clusters[i]) { haslink = true; } }
			if (haslink) {
			    Node newNode = jNode.clone2();
			    // The clone is made a member of this cluster while the original keeps its own
			    // master.
			    newNode.master = clusters[i];	    
			    for (k=0;k<jNode.links.size();k++) { Node kNode = (Node) jNode.links.elementAt(k); if (kNode.master==clusters[i]) {
				newNode.links.addElement(kNode); newNode.roles.addElement(jNode.roles.elementAt(k));
				int l; for (l=0;l<kNode.links.size();l++) if (kNode.links.elementAt(l)==jNode) { kNode.links.setElementAt(newNode,l); }
				jNode.links.removeElementAt(k); jNode.roles.removeElementAt(k); k--;
			    }}
			    selectedNodes.addElement(newNode);
			}
		    }
	    	}
		// A fresh array of 16 slots, filled by the recursive noisingPartitioning. This level's
		// array becomes the sub-level's precClusters.
		clusters[i].subClusters = new Cluster[MAX_NB_AGENTS];
		recursPartitioning(selectedNodes, clusters[i].subClusters, clusters, zoom+1, init_alpha);
	    }
	}
    } //recursPartitioning()

} // class NoisingPartitioning
