/*
 * Sorted-vector search result: found flags an exact match; ind is its index or insertion point.
 */
package clustering;

class ResiField { public boolean found; public int ind;}
