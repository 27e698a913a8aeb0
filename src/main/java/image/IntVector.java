package image;

/**
 * Growable list of ints. The storage v is public: callers index it
 * directly and copy number() entries out of it.
 */
 public class IntVector {

 /**
  * Entries at number() and beyond are stale.
  */
 public int[] v;
 private int n = 0;
 private int increment;

 public IntVector() {
  this(16, 16);
 }

 public IntVector(int initialCapacity, int increment) {
  v = new int[initialCapacity];
  this.increment = increment;
 }

 public void add(int x) {
  if (n == v.length) {
   // The list grows by increment, at least 1, so increment 0 still makes room.
   int[] t = new int[v.length + Math.max(increment, 1)];
   System.arraycopy(v, 0, t, 0, n);
   v = t;
  }
  v[n++] = x;
 }

 public int number() { return n; }

 /* empties the list, keeping the storage */
 public void reset() { n = 0; }

}
