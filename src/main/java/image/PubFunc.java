package image;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

 public class PubFunc {

 static public int MAX_ITERATION = 100;

 /* Cluster center with initial centers, provided weights. */
static public float[][] kmeans
    (float v[][], int k, float w[], float init[][], int subsamps)
 {
  int npoints;
  int dim;
  float[][] means = null;

  if (k <= 0) return null;
  npoints = v.length;
  dim = v[0].length;

  // init is used directly, not copied, so updated centers are written into the caller's array.
  if (init != null) means = init;
  else means = randomSelect(v, k);
  if (means == null) return null;

  boolean changed=true;
  int iteration = 1;
  Vector[] vb = new Vector[k];
  for (int i=0; i<k; i++) vb[i] = new Vector();

  while (changed && iteration < MAX_ITERATION) {
   changed = false;

   for (int m=0; m<k; m++) vb[m].removeAllElements();
   if (subsamps > 0 && subsamps < npoints) {
    // Seeding with the iteration number makes each round's sample repeatable, yet different from
    // round to round. Indices can repeat within a sample.
    Random r = new Random(iteration);
    for (int s=0; s<subsamps; s++) {
     int index = (Math.abs(r.nextInt()) % npoints);
     int nm = nearest(means, v[index], w);
     if (nm >= 0)
      vb[nm].addElement(v[index]);
    }
   }
   else {
    for (int i=0; i<npoints; i++) {
     int nm = nearest(means, v[i], w);
     if (nm >= 0)
      vb[nm].addElement(v[i]);
    }
   }

   // vb[j] contains all the vectors that fall in the j-th class.
   for (int j=0; j<k; j++) {
    // An empty cluster keeps its previous center.
    if (vb[j].isEmpty()) continue;
    float[] total = mean(vb[j]);
    // Do we have to change the center?
    if (sqdist(total, means[j], w) > 1e-10) {
     changed = true;
     means[j] = total;
    }
   }
   iteration ++;
  }
  return means;
  }

 /* LEADER-FOLLOWER CLUSTERING ALGO. Hard threshold for
    adding a new centroid (hence new cluster).
 */
 static public float[][] xkmeans(float v[][], int k, float w[],
                                 float thresh, float init[][],
                                 int subsamps, int maxk) {

  if (k <= 0) return null;
  int npoints = v.length;
  int dim = v[0].length;
  float[][] means = null;

  if (init != null) means = init;
  else means = distSelect(v, w, k, thresh);
  if (means == null) return null;
  boolean changed=true;
  int iteration = 0;
  Vector clusters = new Vector();
  Vector leaders = new Vector();
  int nc = means.length;
  for (int i=0; i<nc; i++) {
   clusters.addElement(new IntVector()); // active members
   leaders.addElement(means[i]);
  }

  while (changed && iteration < MAX_ITERATION) {
   changed = false;
   // clear all clusters
   for (int m=0; m<clusters.size(); m++) {
    IntVector v1 = (IntVector) clusters.elementAt(m);
    v1.reset();
   }

  // ASSIGN
  Random r = new Random(iteration);
  if (subsamps > 0 && subsamps < npoints) {
    for (int s=0; s<subsamps; s++) {
     int index = (Math.abs(r.nextInt()) % npoints);
     int nm = nearest(leaders, v[index], w, thresh);
     if (nm >= 0)
      ((IntVector)clusters.elementAt(nm)).add(index);
     else {
      // create a new leader, and a new cluster
      IntVector cl = new IntVector(); cl.add(index);
      clusters.addElement(cl);
      float[] t = new float[dim];
      System.arraycopy(v[index],0,t,0,dim);
      leaders.addElement(t);
     }
    }
  }
  else {
   // A random start offset rotates the scan order, which decides which points found new leaders.
   // The seed is the iteration number, so each run is reproducible.
   int mid = Math.abs(r.nextInt());  
   for (int index=0; index<npoints; index++) {
    int t = (mid + index) % npoints;
    int nm = nearest(leaders, v[t], w, thresh);
    if (nm >= 0)
      ((IntVector)clusters.elementAt(nm)).add(t);
    else {
      // create a new leader, and a new cluster
      IntVector cl = new IntVector(); cl.add(t);
      clusters.addElement(cl);
      float[] u = new float[dim];
      System.arraycopy(v[t],0,u,0,dim);
      leaders.addElement(u);
    }
   }
  }

  // UPDATE LEADERS  
  for (int j=0; j<clusters.size(); j++) {
   IntVector c= (IntVector) clusters.elementAt(j);
   float[] l = (float[]) leaders.elementAt(j);
   int cn = c.number();
   if (cn > 0) {
    float[] center = new float[dim];
    for (int i=0; i<cn; i++)
     add(center, v[c.v[i]]);
    // Plain average of the members assigned in this round.
    for(int i=0; i<dim; i++) center[i] = center[i]/cn;

    if (sqdist(center,l, w) > 1e-10) {    
     // new leader and is different enough
     changed = true;
     leaders.setElementAt(center, j);
    }
   }
  }

  // Leaving here skips merging and pruning, so the returned leaders are those from the last
  // assignment round.
  if (!changed) break;
  // check closeness between leaders
  Vector sizes = new Vector();
  // sizes[i] is the size of cluster with leader i.
  for (int i=0; i<clusters.size(); i++) {
   IntVector cl = (IntVector) clusters.elementAt(i);
   sizes.addElement(new IndexSortable(cl.number(),null));
  }

  boolean ok = true;
  while (ok) {
   ok = false;
   // find the two closest leaders
   float md = thresh*thresh/4.0f;
   int ii=-1, ij=-1;
   int sz = leaders.size();
   for (int i=0; i<sz; i++) 
    for (int j2=i+1; j2<sz; j2++) {
     float td=sqdist((float[])leaders.elementAt(i),
                     (float[])leaders.elementAt(j2), w);
     if (td < md) {
      // close enough
      ii=i; ij=j2; md=td;
     }
   }
   if (ii >= 0) {
     ok = true;
     // merge ii and ij into index ii
     // and remove index ij and its leader and cluster
     float[] leaderi = (float[]) leaders.elementAt(ii);
     float[] leaderj = (float[]) leaders.elementAt(ij);
     IndexSortable sizei = (IndexSortable) sizes.elementAt(ii);
     IndexSortable sizej = (IndexSortable) sizes.elementAt(ij);
     // Size-weighted mean of the two leaders, computed in place in leaderi. For example, sizes 3
     // and 1 with leaders 2 and 6 give (6+6)/4 = 3. Leader arrays can be rows of the caller's init
     // array, so those rows may be overwritten.
     multiply(leaderi, sizei.index);
     multiply(leaderj, sizej.index);
     add(leaderi, leaderj);
     sizei.index += sizej.index;
     divide(leaderi, sizei.index);
     // ij > ii, so removing ij leaves index ii valid. sizes, leaders and clusters must be removed
     // together so they stay index-aligned.
     sizes.removeElementAt(ij);
     leaders.removeElementAt(ij);
     clusters.removeElementAt(ij);
   }
  }

  // eliminate small (less populated) clusters.
  if (clusters.size() > maxk) {
   IndexSortable[] ar = new IndexSortable[sizes.size()];
   sizes.copyInto(ar);
   for (int i=0; i<ar.length; i++) {
    // Record each cluster's position before sorting reorders ar, so the sorted entries can still
    // name which leader and cluster to drop.
    ar[i].obj = new Integer(i);
   }
   quicksort(ar);
   // After sorting, the first ar.length-maxk entries are removed, which leaves at most maxk
   // clusters.
   for (int i=0; i < ar.length-maxk; i++) {
    int j = ((Integer) ar[i].obj).intValue();
    // mark for removal
    leaders.setElementAt(null,j);
    clusters.setElementAt(null, j);
   }
   for (int i=0; i<clusters.size(); i++) {
    if (clusters.elementAt(i) == null) {
     leaders.removeElementAt(i);
     // Step back because removeElementAt shifts the following elements down by one.
     clusters.removeElementAt(i); i--;
    }
   }
  }
  sizes.removeAllElements();
  iteration ++;
 }
 // Prints the final cluster count to standard error.
 System.err.println(clusters.size());
 float[][] ll=new float[leaders.size()][];
 leaders.copyInto(ll);
 return ll;
}

 /* LEADER-FOLLOWER CLUSTERING ALGO. Hard threshold for
    adding a new centroid (hence new cluster).
 */
 static public float[][] xkmeans_max(float v[][], int k, float w[],
                                 float thresh, float init[][],
                                 int subsamps, int maxk) {

  if (k <= 0) return null;
  int npoints = v.length;
  int dim = v[0].length;
  float[][] means = null;

  if (init != null) means = init;
  else means = distSelect(v, w, k, thresh);
  if (means == null) return null;
  boolean changed=true;
  int iteration = 0;
  Vector clusters = new Vector();
  Vector leaders = new Vector();
  int nc = means.length;
  for (int i=0; i<nc; i++) {
   clusters.addElement(new IntVector()); // active members
   leaders.addElement(means[i]);
  }

  while (changed && iteration < MAX_ITERATION) {
   changed = false;
   // clear all clusters
   for (int m=0; m<clusters.size(); m++) {
    IntVector v1 = (IntVector) clusters.elementAt(m);
    v1.reset();
   }

  // ASSIGN
  Random r = new Random(iteration);
  if (subsamps > 0 && subsamps < npoints) {
    for (int s=0; s<subsamps; s++) {
     int index = (Math.abs(r.nextInt()) % npoints);
     int nm = nearest_max(leaders, v[index], w, thresh);
     if (nm >= 0)
      ((IntVector)clusters.elementAt(nm)).add(index);
     else {
      // create a new leader, and a new cluster
      IntVector cl = new IntVector(); cl.add(index);
      clusters.addElement(cl);
      float[] t = new float[dim];
      System.arraycopy(v[index],0,t,0,dim);
      leaders.addElement(t);
     }
    }
  }
  else {
   int mid = Math.abs(r.nextInt());  
   for (int index=0; index<npoints; index++) {
    int t = (mid + index) % npoints;
    int nm = nearest_max(leaders, v[t], w, thresh);
    if (nm >= 0)
      ((IntVector)clusters.elementAt(nm)).add(t);
    else {
      // create a new leader, and a new cluster
      IntVector cl = new IntVector(); cl.add(t);
      clusters.addElement(cl);
      float[] u = new float[dim];
      System.arraycopy(v[t],0,u,0,dim);
      leaders.addElement(u);
    }
   }
  }

  // UPDATE LEADERS  
  for (int j=0; j<clusters.size(); j++) {
   IntVector c= (IntVector) clusters.elementAt(j);
   float[] l = (float[]) leaders.elementAt(j);
   int cn = c.number();
   if (cn > 0) {
    float[] center = new float[dim];
    for (int i=0; i<cn; i++)
     add(center, v[c.v[i]]);
    for(int i=0; i<dim; i++) center[i] = center[i]/cn;

    if (maxdist(center,l, w) > 1e-10) {    
     // new leader and is different enough
     changed = true;
     leaders.setElementAt(center, j);
    }
   }
  }

  if (!changed) break;
  // check closeness between leaders
  Vector sizes = new Vector();
  // sizes[i] is the size of cluster with leader i.
  for (int i=0; i<clusters.size(); i++) {
   IntVector cl = (IntVector) clusters.elementAt(i);
   sizes.addElement(new IndexSortable(cl.number(),null));
  }

  boolean ok = true;
  while (ok) {
   ok = false;
   // find the two closest leaders
   float md = thresh/2.0f; // maxdist is not squared
   int ii=-1, ij=-1;
   int sz = leaders.size();
   for (int i=0; i<sz; i++) 
    for (int j2=i+1; j2<sz; j2++) {
     float td=maxdist((float[])leaders.elementAt(i),
                     (float[])leaders.elementAt(j2), w);
     if (td < md) {
      // close enough
      ii=i; ij=j2; md=td;
     }
   }
   if (ii >= 0) {
     ok = true;
     // merge ii and ij into index ii
     // and remove index ij and its leader and cluster
     float[] leaderi = (float[]) leaders.elementAt(ii);
     float[] leaderj = (float[]) leaders.elementAt(ij);
     IndexSortable sizei = (IndexSortable) sizes.elementAt(ii);
     IndexSortable sizej = (IndexSortable) sizes.elementAt(ij);
     multiply(leaderi, sizei.index);
     multiply(leaderj, sizej.index);
     add(leaderi, leaderj);
     sizei.index += sizej.index;
     divide(leaderi, sizei.index);
     sizes.removeElementAt(ij);
     leaders.removeElementAt(ij);
     clusters.removeElementAt(ij);
   }
  }

  // eliminate small (less populated) clusters.
  if (clusters.size() > maxk) {
   IndexSortable[] ar = new IndexSortable[sizes.size()];
   sizes.copyInto(ar);
   for (int i=0; i<ar.length; i++) {
    ar[i].obj = new Integer(i);
   }
   quicksort(ar);

   for (int i=0; i < ar.length-maxk; i++) {
    int j = ((Integer) ar[i].obj).intValue();
    // mark for removal
    leaders.setElementAt(null,j);
    clusters.setElementAt(null, j);
   }
   for (int i=0; i<clusters.size(); i++) {
    if (clusters.elementAt(i) == null) {
     leaders.removeElementAt(i);
     clusters.removeElementAt(i); i--;
    }
   }
  }
  sizes.removeAllElements();
  iteration ++;
 }
 System.err.println(clusters.size());
 float[][] ll=new float[leaders.size()][];
 leaders.copyInto(ll);
 return ll;
}


/* given a list of vectors, compute their mean as the cluster center.
*/

public static final float[] mean(float [][] v)
{
 int npoints = v.length;
 // v must have at least one row. The result is the component-wise average.
 int dim = v[0].length;

 float [] tmp = new float[dim];
 for (int i=0; i<npoints; i++) add(tmp, v[i]);
 for (int i=0; i<dim; i++) tmp[i] /= npoints;
 return(tmp);
}

public static final float[] mean(Vector v)
{
 int npoints = v.size();
 // v must be non-empty, and every element must be a float[] of the same length.
 float first[] = (float[])v.elementAt(0);
 int dim = first.length;

 float[] tmp = new float[dim];
 Enumeration en = v.elements();
 while (en.hasMoreElements())
  add(tmp, (float[])en.nextElement());
 for (int i=0; i<dim; i++) tmp[i] /= npoints;
 return(tmp);
}

/* Randomly select N vectors from set v as initial condition */


public static final float[][] randomSelect(float[][] v, int n)
{
 int npoints = v.length;
 if (npoints == 0) return(null);
 int dim = v[0].length;
 if (n <= 0 || dim == 0) return null;

 // Picks are copied, so the returned centers do not share storage with v.
 float[][] tmp = new float[n][dim];
 // The fixed seed gives the same picks on every call. The same vector may be picked more than
 // once.
 Random r = new Random(1118);
 for (int i=0; i<n; i++) {
  int index = (Math.abs(r.nextInt()) % npoints);
  System.arraycopy(v[index], 0, tmp[i], 0, dim);
 }
 return(tmp);
}

public static final float[][] distSelect(float[][] v, float[] w, 
                                         int n, float thresh)
{
 int npoints = v.length;
 if (npoints == 0) return null;
 int dim = v[0].length;
 float thresh_sq = thresh*thresh;

 if (n <= 0 || dim == 0) return null;

 Vector tmp = new Vector(); 
 tmp.addElement(mean(v));

 int nc=1;
 // The first center is the mean of all points. The scan stops at n centers or at the end of the
 // data, so fewer than n may come back.
 for (int i=0; nc < n && i<v.length; i++) {
  // tmp is Vector to hold center vectors.
  // we have nc centers so far. i is the index of the next
  // vector we check.
  boolean notfound=true;
  for (int j=0; j < tmp.size(); j++){
   float[]center =(float[]) tmp.elementAt(j);
   float sd = sqdist(center, v[i], w);
   // The bound is inclusive here, while nearest(Vector,...) uses a strict bound.
   if (sd <= thresh_sq) {
    notfound=false;
    break;
   }
  }
  if (notfound) {
   // add another data vector as a new center
   float newc[] = new float[dim];
   System.arraycopy(v[i], 0, newc, 0, dim);
   tmp.addElement(newc);
   nc++;
  }
 }
 System.err.println("init="+tmp.size());
 float[][] result = new float[tmp.size()][]; tmp.copyInto(result);
 return(result);
}
 
 
/* Find nearest center */

public static final int nearest(float[][] means, float[] x, float weights[])
{
 int k = means.length;
 int m = means[0].length;
 if (k == 0 || m==0) return(-1);
 // If every distance is at least 1e20, im stays -1.
 float md = (float)1e20;
 int im=-1;
 for (int j=0; j<k; j++) {
  // The current best distance is passed as the early-exit bound. The 1e20 returned on an early
  // exit is never below md, so the rejected center is skipped.
  float tmp = sqdist(x, means[j], weights, md);
  if (tmp < md) {
   md = tmp; im = j;
  }
 }
 return(im);
}


 
// find the nearest cluster whose center is within a given threshold
// from the pixel.
public static final 
int nearest(Vector leaders, float[] x, float weights[], float thresh)
{
 int k = leaders.size();
 if (k == 0) return(-1);
 // The comparison is strict, so a point exactly thresh away from every leader gets -1 and causes a
 // new leader.
 float md = thresh*thresh;

 int im=-1;
 for (int j=0; j<k; j++) {
  // A point at any leader within thresh goes to the closest such leader. Ties keep the lower
  // index.
  float tmp=sqdist(x,(float[])leaders.elementAt(j), weights, md);
  if (tmp < md) {
   md = tmp; im = j;
  }
 }
 return(im);
}


// find the nearest cluster whose center is within a given threshold
// from the pixel. This distance is not squared.
public static final 
int nearest_max(Vector leaders, float[] x, float weights[], float thresh)
{
 int k = leaders.size();
 if (k == 0) return(-1);
 // maxdist is not squared, so thresh is used as is.
 float md = thresh;

 int im=-1;
 for (int j=0; j<k; j++) {
  float tmp=maxdist(x,(float[])leaders.elementAt(j), weights, md);
  if (tmp < md) {
   md = tmp; im = j;
  }
 }
 return(im);
}


/* Square Distance between vectors */

public static final float sqdist(float x[], float y[], float weights[])
{
 float sum=0;
 if (weights == null) {
  for (int i=0; i<x.length; i++) {
   float tmp = x[i]-y[i];
   sum += tmp*tmp;
  }
 }
 else {
  for (int i=0; i<x.length; i++) {
   float tmp = x[i]-y[i];
   sum += tmp*tmp*weights[i]*weights[i];
  }
 }
 return sum;
}

public static final float maxdist(float x[], float y[], float weights[])
{
 float max=0, tmp;
 if (weights == null) {
  for (int i=0; i<x.length; i++) {
   tmp=Math.abs(x[i]-y[i]);
   if (tmp > max) max = tmp;
  }
 }
 else {
  for (int i=0; i < x.length; i++) {
   // The weight scales the absolute difference once, matching sqdist, which squares the weighted
   // difference.
   tmp = Math.abs(x[i]-y[i])*weights[i];
   if (tmp > max) max=tmp;
  }
 }
 return max;
}
 
/* this is fast quit version, if quit early, return 10^20 */
public static final float maxdist(float[] x, float[] y, 
                                   float[] weights, float thresh)
{
 float max=0, tmp;

 if (weights == null) {
  for (int i=0; i<x.length; i++) {
   tmp = Math.abs(x[i]-y[i]);
   if (tmp > max) max=tmp;
   // Same early exit for the max norm. The running max only grows.
   if (max >= thresh) return (float)(1e20);
  }
 }
 else {
  for (int j=0; j<x.length; j++) {
   tmp =Math.abs(x[j]-y[j])*weights[j];
   if (tmp > max) max=tmp;
   if (max >= thresh) return (float)(1e20);
  }
 }
 return(max);
}


/* L1 distance between vectors */
public static final float abs_dist(int x[], int y[]) {
  int sum=0; for (int i=0; i<x.length; i++)
   sum+=Math.abs(x[i]-y[i]); return((float)sum);
}

public static final float abs_dist(float x[], float y[]) {
 float sum=0; for (int i=0; i<x.length; i++)
  sum += Math.abs(x[i]-y[i]); return(sum);
}


/* this is fast quit version, if quit early, return 10^20 */
public static final float sqdist(float[] x, float[] y, float[] weights,
                                 float thresh)
{
 float sum=0;
 if (weights == null) {
  for (int i=0; i<x.length; i++) {
   float tmp = x[i]-y[i];
   sum += tmp*tmp;
   // The check runs after each term. Since terms are non-negative, the sum can only grow, and
   // stopping early cannot change the outcome.
   if (sum >= thresh) return (float)(1e20);
  }
 }
 else {
  for (int j=0; j<x.length; j++) {
   float tmp = x[j]-y[j];
   sum += tmp*tmp*weights[j]*weights[j];
   if (sum >= thresh) return (float)(1e20);
  }
 }
 return(sum);
}

/* Add two vectors */

public static final void add(float[] x, float[] y)
{
 for (int j=0; j<x.length; j++) x[j] += y[j];
}


public static final void divide(float[] x, float y)
{
 // Dividing by zero yields NaN or Infinity entries, not an exception.
 for (int i=0; i<x.length; i++) x[i] /= y;
}


public static final void multiply(float[] x, float y)
{
 for (int i=0; i<x.length; i++) x[i] *= y;
}



public static final float[] multiply(float[] x, float[] y)
{
 float[] tmp = new float[x.length];
 // Element-wise product into a new array. x and y are not modified.
 for (int i=0; i<x.length; i++) tmp[i] = x[i] * y[i]; return tmp;
}


/* find median of an array of floats (sorts the array) */

public static final float median(float[]x)
{
 quicksort(x);
 // For even lengths this returns the upper middle element. For example, [1,2,3,4] gives 3. The
 // caller's array is left sorted.
 return(x[(x.length)/2]);
}


/* qsort routines for int, float and Sortable. */

public static final void quicksort(int[] v)
{
 quicksort(v,0,v.length-1);
}

public static final void quicksort(float[] v)
{
 quicksort(v,0,v.length-1);
}

public static final void quicksort(Sortable[] v)
{
 quicksort(v,0,v.length-1);
}

 /**
  * Sorts the array in ascending order, in place.
  */

 static void quicksort(int v[], int lo, int hi) {
  int i=lo, j=hi, t;
  if (hi > lo) {
   int mid = v[(lo+hi)/2];
   while (i <= j) {
    while (i<hi && v[i] < mid) i++;
    while (j>lo && v[j] > mid) j--;
    if (i <= j) {
     t=v[i]; v[i]=v[j]; v[j]=t;
     i++; j--;
    }
   }
   if (lo < j) quicksort(v, lo, j);
   if (i < hi) quicksort(v, i, hi);
  }
 }


  /**
  * Sorts the array in ascending order, in place.
  */

 static void quicksort(float v[], int lo, int hi) {
  int i=lo, j=hi; float t;
  if (hi > lo) {
   float mid = v[(lo+hi)/2];
   while (i <= j) {
    while (i<hi && v[i] < mid) i++;
    while (j>lo && v[j] > mid) j--;
    if (i <= j) {
     t=v[i]; v[i]=v[j]; v[j]=t;
     i++; j--;
    }
   }
   if (lo < j) quicksort(v, lo, j);
   if (i < hi) quicksort(v, i, hi);
  }
 }

 static void quicksort(Sortable[] v, int lo, int hi) {
  int i=lo, j=hi; Sortable t;
  if (hi > lo) {
   Sortable mid = v[(lo+hi)/2];
   while (i <= j) {
    while (i<hi && v[i].compare(mid) == -1) i++;
    while (j>lo && mid.compare(v[j]) == -1) j--;
    if (i <= j) {
     t=v[i]; v[i]=v[j]; v[j]=t;
     i++; j--;
    }
   }
   if (lo < j) quicksort(v, lo, j);
   if (i < hi) quicksort(v, i, hi);
  }
 }

 static public int bsearch(Sortable[] v, Object key)
 {
  int lo = 0; int hi = v.length-1, mid, comp;
  while (lo <= hi) {
   mid = (lo+hi)/2;
   // v must be sorted ascending under compare. A result of 1 means v[mid] is larger than key, so
   // the search moves left.
   comp = v[mid].compare(key);
   if (comp == 0) return mid;
   else if (comp == 1) hi = mid-1;
   else lo = mid+1;
  }
  return -1;
 }



/**
 * Left-pads an int with zeros to at least digs characters.
 */

static public String int2str( int i, int digs) {
 String v = String.valueOf(i);
 while (v.length() < digs) v = "0"+v;
 return v;
}


}
