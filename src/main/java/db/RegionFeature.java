/*
 * Holds one region's shape, color, texture, motion and adjacency features, tied to its shot,
 * object and region ids, and serializes them in a fixed order. write puts the ids and scalar
 * measures on the data stream, then the outline and feature arrays through an object stream. read
 * consumes the same order through a filtered object stream. removeNeighbor edits the list of
 * connected region ids.
 */
package db;

import image.IntVector;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
  * RegionFeature  defs the features for a region.

  @see ObjectFeature
 */

public class RegionFeature {

 /**
  * -1 marks an unset id; ObjectFeature.read groups regions under an object by comparing oid.
  */
 public int sid=-1;
 public int rid=-1;
 public int oid=-1;

 public int start_frame, end_frame;

 public Polygon outline = null;
 public int num_holes=0;
 public int pixelnum=0;
 public float perimeter=0;
 public float aspect_ratio=0;
 public float circularity=0;
 public float angle=0;

 public float clrs[] = null;

 public float[] tamura=null;
 public float[] affines=null;
 public int[] traj_x=null;
 public int[] traj_y=null;
 public int[] con_regs=null;

 public int[] rotation = new int[2];
 public int[] scale = new int[2];

 public RegionFeature( int sid, int oid, int rid) {
	this.sid = sid;
	this.oid = oid;
	this.rid = rid;
 }

 public RegionFeature( DataInputStream is)
  throws IOException {
   read(is);
 }

 /**
  * Drops every occurrence of neighbor and keeps the rest in order: con_regs [3,5,3,7] with
  * neighbor 3 becomes [5,7]. con_regs must not be null.
  */
 public void removeNeighbor( int neighbor) {
  IntVector vle = new IntVector();
  for ( int i=0; i<con_regs.length; i++)
   if ( con_regs[i] != neighbor )
    vle.add( con_regs[i]);

   // number() is the count of kept ids, so the new array is exactly that long.
   con_regs = new int[vle.number()];
   System.arraycopy( vle.v, 0, con_regs, 0, vle.number());
 }

 public void write( DataOutputStream os)
  throws IOException {

	// Ids go out as sid, oid, rid, unlike ObjectFeature's oid-then-sid order; read must follow
	// this one.
	os.writeInt(sid);
	os.writeInt(oid);
	os.writeInt(rid);
	os.writeInt(start_frame);
	os.writeInt(end_frame);
	os.writeInt(num_holes);
	os.writeInt(pixelnum);
	os.writeFloat(perimeter);
	os.writeFloat(aspect_ratio);
	os.writeFloat(circularity);
	os.writeFloat(angle);

	ObjectOutput oos = new ObjectOutputStream(os);
	oos.writeObject(outline);
	oos.writeObject(clrs);

	oos.writeObject(tamura);
	oos.writeObject(affines);
	oos.writeObject( traj_x);
	oos.writeObject( traj_y);
	oos.writeObject(con_regs);

	oos.writeObject(rotation);
	oos.writeObject(scale);

 }

 public void  read( DataInputStream isi)
  throws IOException {

	sid = isi.readInt();
	oid = isi.readInt();
	rid = isi.readInt();
	start_frame = isi.readInt();
	end_frame = isi.readInt();
	num_holes = isi.readInt();
	pixelnum = isi.readInt();
	perimeter = isi.readFloat();
	aspect_ratio = isi.readFloat();
	circularity = isi.readFloat();
	angle = isi.readFloat();

	// A class outside the filter makes readObject throw an IOException to the caller; on
	// ClassNotFoundException the fields not yet read keep their previous values.
	try {
	ObjectInput oos = featureInput(isi);
	outline = (Polygon)oos.readObject();
	clrs = (float[])oos.readObject();

	tamura = (float[])oos.readObject();
	affines = (float[])oos.readObject();
	traj_x = (int[])oos.readObject();
	traj_y = (int[])oos.readObject();
	con_regs = (int[])oos.readObject();

	rotation = (int[])oos.readObject();
	scale = (int[])oos.readObject();

	}
	catch( ClassNotFoundException e) { }

 }

 /**
  * Same whitelist as ObjectFeature: primitives, arrays of them at any depth, Polygon and
  * Rectangle; anything else is rejected.
  */
 private static ObjectInputStream featureInput( DataInputStream isi)
  throws IOException {
	ObjectInputStream ois = new ObjectInputStream(isi);
	ois.setObjectInputFilter(info -> {
	  Class<?> c = info.serialClass();
	  if ( c == null) return ObjectInputFilter.Status.UNDECIDED;
	  while ( c.isArray()) c = c.getComponentType();
	  return ( c.isPrimitive() || c == Polygon.class || c == Rectangle.class)
	    ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
	});
	return ois;
 }

}
