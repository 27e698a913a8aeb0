/*
 * Stores one frame's pairwise relations among an object's regions as a packed upper triangle of
 * floats, one value per unordered pair. A table maps sparse region ids to their positions. The
 * static compute_topology and compute_SOG builders produce arrays in that same pair order. get
 * pulls out the values for any subset of region ids, in the order given. write and read carry the
 * frame number, region count, table and data through a data stream followed by an object stream.
 */
package db;

import image.ImageProc;
import image.XPolygon;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * StructureFeature defs the structural features of an object
 */

public class StructureFeature {
  // Region id is sparse, so ids are mapped to positions
  public static int NULL_VALUE = 99999;

  /**
   * get answers only when asked for this frame.
   */
  public int frame_num;
  public int num_of_region;
  /**
   * Keys and values are Integer; every non-negative rid passed to get must be a key here, or the
   * intValue call throws NullPointerException.
   */
  public Hashtable rid_pos_table = new Hashtable();
  // rid-> pos
  public float[] data;

  public StructureFeature( DataInputStream is) throws IOException {
   read(is);
  }

  public StructureFeature(int fno, int num_of_region) {
    this.frame_num = fno;
    this.num_of_region = num_of_region;
    // n regions give n(n-1)/2 pairs: 4 regions give 6 slots, while 0 or 1 give none.
    data = new float[num_of_region * (num_of_region - 1) / 2];
  }

  /**
   * A negative rid counts as absent, and every pair containing it gets NULL_VALUE; the output has
   * one value per pair of rids, in the same triangle order.
   */
  public float[] get(int[] rids, int frame) {
    if (frame != frame_num) return null;

    int l = rids.length;
    float[] d = new float[l*(l-1)/2];
    int count=0;
    for (int j = 0; j < l ; j++) {
	int r1, r2;
	r1 = (rids[j]<0) ? -1: ((Integer)rid_pos_table.get(new Integer( rids[j]))).intValue();
      for (int k = j + 1; k < l ; k ++) {
	r2 = (rids[k]<0) ? -1: ((Integer)rid_pos_table.get(new Integer( rids[k]))).intValue();
	if (r1==-1||r2==-1) { d[count++] = NULL_VALUE; continue; }
        int p1 = r1, p2 = r2;
        if (p1 > p2) {
          p1 = r2;
          p2 = r1;
        }
        // offset of row p1 in the upper-right triangle
        int p = 0;
        // Row i holds n-1-i pairs. With n=4 the pairs (0,1)(0,2)(0,3)(1,2)(1,3)(2,3) sit at 0..5;
        // positions (3,1) swap to (1,3), p=3, index 3+3-1-1=4.
        for (int i = 0; i < p1; i ++) {
          p += num_of_region - 1 - i;
        }

        d[count++] = data[p + p2 - p1 -1];
      }
    }
    return d;
  }

  public void write(DataOutputStream os)
   throws IOException {

	os.writeInt(frame_num);
	os.writeInt(num_of_region);
	// One (rid, position) row per table entry.
	int[][] tmp = new int[rid_pos_table.size()][2];
	int c=0;
	for ( Enumeration e=rid_pos_table.keys(); e.hasMoreElements();) {
		Integer key = (Integer)e.nextElement();
		Integer val = (Integer)rid_pos_table.get(key);
		tmp[c][0] = key.intValue();
		tmp[c++][1] = val.intValue();
	}

	// The table goes out as an int[][] of (rid, position) rows, which read's primitive-only filter
	// accepts; a serialized Hashtable would be rejected.
	ObjectOutput oos = new ObjectOutputStream(os);
	oos.writeObject(tmp);
	oos.writeObject(data);

  }

  public void read( DataInputStream isi)
   throws IOException  {

	frame_num = isi.readInt();
	num_of_region = isi.readInt();

	try {
	  ObjectInput oos = featureInput(isi);
	  // Rows are added to the existing table, so reading into an instance that already has
	  // mappings keeps the old ones.
	  int[][] tmp = (int[][])oos.readObject();
          for ( int i=0; i<tmp.length; i++)
                rid_pos_table.put( new Integer( tmp[i][0]), new Integer(tmp[i][1]));
	  data = (float[])oos.readObject();
	}
	catch( ClassNotFoundException e) {
	    System.err.println("Error in ObjectFeature.read: reading feature");
	}

  }

  /**
   * Stricter than the other feature classes: only primitives and arrays of them pass, which covers
   * int[][] and float[].
   */
  private static ObjectInputStream featureInput( DataInputStream isi)
   throws IOException {
	ObjectInputStream ois = new ObjectInputStream(isi);
	ois.setObjectInputFilter(info -> {
	  Class<?> c = info.serialClass();
	  if ( c == null) return ObjectInputFilter.Status.UNDECIDED;
	  while ( c.isArray()) c = c.getComponentType();
	  return c.isPrimitive()
	    ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
	});
	return ois;
  }

  public void print() {
    System.out.println( "@" + frame_num);
    System.out.println( "#" + num_of_region);
    for (int i=0; i < data.length; i ++)
      System.out.print( data[i] + " ");
    System.out.println( "");
  }

  //////////// statics

  public static float[] compute_topology( XPolygon[] polys) {
    int l = polys.length;
    float[] d = new float[l*(l-1)/2];// up-right triangle
    int count=0;
    for (int i = 0; i < l ; i++ ) {
      for (int j = i + 1; j < l ; j ++) {
	// Codes per pair (i, j): 1 when i contains j, -1 when j contains i, 0 when they intersect or
	// areNeighbors holds with 10, 2 otherwise, NULL_VALUE when either polygon is missing.
	if (polys[i]==null||polys[j]==null) { d[count++] = NULL_VALUE; continue; }
        if (polys[i].contains(polys[j])) {
          // out
	  d[count++] =  1;
        } else if (polys[j].contains(polys[i])) {
	  //in
	  d[count++] = -1 ;
        } else {
	  if (ImageProc.areIntersected(polys[j], polys[i]) ||
      		ImageProc.areNeighbors(polys[j], polys[i], 10)) {
	  //intersecting or neighboring
	  d[count++] = 0 ;
        } else {
	  //non-intersecting
	  d[count++] = 2 ;
	}
     }
    }
    }
    return d;
  }

  public static float[] compute_SOG(Point[] pnt) {
    int l = pnt.length;
    float[] d = new float[l*(l-1)/2];// up-right triangle
    int count=0;
    for (int i = 0; i < l ; i++) {
      for (int j = i + 1; j < l ; j++) {
	if (  pnt[j] == null ||  pnt[i] == null) { d[count++] = NULL_VALUE; continue; }
       	// Angle in radians, within [-π, π], of the vector from point i to point j; i at (0,0) and
       	// j at (0,5) give π/2.
       	d[count++] =  (float)Math.atan2( pnt[j].y - pnt[i].y,  pnt[j].x - pnt[i].x);
      }
    }
    return d;
  }

}
