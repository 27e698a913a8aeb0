/*
 * Holds the shape, motion and structure features of one object in a shot and moves them to and
 * from a binary stream. write emits the scalar fields first. It then writes the sog and topology
 * pairs under one shared count, then temporal, then an object stream carrying the outline, affine,
 * trajectory, rotation and scale arrays; read consumes exactly that order. The regions array is
 * never written: read rebuilds it from a caller-supplied table of RegionFeature values by matching
 * oid. get_sog and get_topology query the per-frame StructureFeature entries.
 */
package db;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  * ObjectFeature defs an object features.
 */

public class ObjectFeature {

 /**
  * -1 marks an unset id; both constructors overwrite these, the stream one through read.
  */
 public int sid=-1;
 public int oid=-1;

 public int start_frame, end_frame;

 public String name=null, who=null,  where=null, when=null, what=null, why=null;

 public Polygon outline = null;
 public int num_holes;
 public int pixelnum;
 public float perimeter;
 public float aspect_ratio;
 public float circularity;
 public float angle;

 public RegionFeature[] regions = null;

 /**
  * Two-element arrays on construction, but write and read pass them whole through object
  * serialization, so after read they take whatever length was stored.
  */
 public int[] rotation = new int[2];
 public int[] scale = new int[2];

 public StructureFeature[] sog = null;
 public StructureFeature[]  topology=null;
 public StructureFeature temporal=null;

 public float[] affines=null;
 public int[] traj_x=null;
 public int[] traj_y=null;

 public ObjectFeature(int shot_id, int oid)  {
	sid = shot_id;
	this.oid = oid;
 }

 /**
  * Only the values of regions are scanned, as RegionFeature, and the table must not be null.
  */
 public ObjectFeature(DataInputStream is, Hashtable regions)
  throws IOException {
   read(is, regions);
 }

 public RegionFeature[] getRegionFeatures() { return regions; }

 public void write( DataOutputStream os)
  throws IOException {

	os.writeInt(oid);
	os.writeInt(sid);
	os.writeInt(start_frame);
	os.writeInt(end_frame);
	os.writeInt(num_holes);
	os.writeInt(pixelnum);
	os.writeFloat(perimeter);
	os.writeFloat(aspect_ratio);
	os.writeFloat(circularity);
	os.writeFloat(angle);

	// One count covers both sog and topology, so the two arrays must have the same length; a null
	// sog or temporal throws here.
	os.writeInt(sog.length);
	for ( int i=0; i<sog.length; i++) {
	  sog[i].write(os);
	  topology[i].write(os);
	}
        temporal.write(os);

	// Everything after this point goes through a Java object stream opened on os, so read must
	// open its own object stream at exactly this position.
	ObjectOutput oos = new ObjectOutputStream(os);
	oos.writeObject(outline);
	oos.writeObject( affines);
	oos.writeObject( traj_x);
	oos.writeObject( traj_y);

	oos.writeObject(rotation);
	oos.writeObject(scale);
 }

 public void  read( DataInputStream isi, Hashtable rps)
  throws IOException {
	// Field order here must match write exactly, with oid before sid.
	oid = isi.readInt();
	sid = isi.readInt();
	start_frame = isi.readInt();
	end_frame = isi.readInt();
	num_holes = isi.readInt();
	pixelnum = isi.readInt();
	perimeter = isi.readFloat();
	aspect_ratio = isi.readFloat();
	circularity = isi.readFloat();
	angle = isi.readFloat();

	// A negative count makes the array allocation throw; zero yields empty sog and topology arrays.
	int lth = isi.readInt();
	sog = new StructureFeature[lth];
	topology = new StructureFeature[lth];
	for ( int i=0; i<sog.length; i++) {
	  sog[i] = new StructureFeature(isi);
	  topology[i] = new StructureFeature(isi);
	}
	temporal = new StructureFeature(isi);

	// Each cast follows the order write used; a class the filter rejects makes readObject throw
	// InvalidClassException, which is an IOException and passes to the caller.
	try {
	ObjectInput oos = featureInput(isi);
	outline = (Polygon)oos.readObject();
	affines = (float[])oos.readObject();
	traj_x = (int[])oos.readObject();
	traj_y = (int[])oos.readObject();
	rotation = (int[])oos.readObject();
	scale = (int[])oos.readObject();
	}
	catch( ClassNotFoundException e) {
		 System.err.println("Error in ObjectFeature.read: reading feature");
	}

	// collect the region features belonging to this object
	Vector v = new Vector();
	// The Hashtable's enumeration order decides the order of the regions array, so it is not
	// sorted by rid.
	for ( Enumeration e=rps.elements(); e.hasMoreElements();) {
	   RegionFeature r = (RegionFeature)e.nextElement();
	   if ( r.oid == oid ) v.addElement(r);
	}
	regions = new RegionFeature[v.size()];
	v.copyInto(regions);
 }


 /**
  * Accepts only primitives, arrays of them at any depth, Polygon and Rectangle, which Polygon's
  * serialized bounds use; any other class is rejected. Checks that carry no class are left
  * UNDECIDED to the stream's defaults.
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

 /**
  * Returns the angles from the first sog entry whose frame_num equals frame, or null when none
  * matches, since StructureFeature.get returns null on a frame mismatch.
  */
 public float[] get_sog( int[] ids, int frame) {
  for ( int i=0;  i<sog.length; i++) {
   float d[] = sog[i].get(ids, frame);
   if (  d != null)  return d;}
  return null; }

 /**
  * Same first-match search over topology; the result holds one relation code per pair of ids.
  */
 public float[] get_topology( int[] ids, int frame) {
  for ( int i=0;  i<topology.length; i++) {
   float d[] = topology[i].get(ids, frame);
   if (  d != null)  return d;}
  return null; }

}
