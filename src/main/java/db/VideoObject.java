/*
 * Holds one tracked object within a shot as one mask per frame over an inclusive frame span, plus
 * the VideoRegion pieces found inside it. Every per-frame accessor checks the span and then maps a
 * frame number to masks[frame - start_frame], so start_frame, end_frame and the array length must
 * change together; clip and addMask keep them in step. write and read store the id, the span and
 * the serialized masks in the same order, and read rebuilds the region list from a shared table by
 * oid. compute and computeMotion turn the masks, the regions and the shot's intensity maps into
 * shape, structure and motion features.
 */
package db;

import feature.OpticalFlow;

import image.ImageProc;
import image.Mask;
import image.XPolygon;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each VideoObject contains a set of masks, which record the object
 * at different time.
 */

public class VideoObject{
    /**
     * Stays -1 until read loads a stored id or a caller assigns one; addRegion stamps this value
     * on new regions and read matches regions against it.
     */
    public int   oid         = -1;     //object ID  
    private int   start_frame, end_frame; //start and end_frame that this
                                    //region appeared. The end_frame is inclusive.
    private Mask[] masks         = null; //masks for original shot images 
                                         //(not input images)
    private Vector regions       = new Vector();  //newly added regions within
                                          //this object

    public VideoObject(int f, Mask mask) {
	// A new object covers only frame f, so the span is one frame and masks holds a single entry.
	end_frame   = f;
	start_frame = end_frame;
	masks       = new Mask[1];
	masks[0]    = mask;
    }

    /**
     * Every field is filled from the stream through read; regions supplies the regions that may
     * belong to this object.
     */
    public VideoObject(DataInputStream in, Hashtable regions, boolean test)
	throws IOException {
	read(in, regions);
    }

    /**
     * Clip a sub-sequence of this object. Two end_frame points  are 
     * inclusive.
     */
    public void clip(int start, int end) {
	int old_start;
	old_start = start_frame;
	if(start > start_frame)
	    start_frame = start;
	if(end < end_frame)
	    end_frame = end;
	// Example: a span of 10..20 clipped to 12..15 gives mlen 4 and copies masks[2..5], because the
	// copy offset is the new start minus the old one. Bounds outside the current span are ignored,
	// since the span can only shrink here.
	int mlen = end_frame - start_frame + 1;
	if(mlen < 0) 
	    masks = null;
	else if(mlen != masks.length) {
	    Mask new_masks[] = new Mask[mlen];
	    System.arraycopy(masks, start_frame-old_start, new_masks, 0, mlen);
	    masks = new_masks;
	}
    }  

    /**
     * get a set of outlines for a frame. The outlines of an object
     * cannot intersect with each other. An object may have more than 
     * one main component due to segmentation algorithm. Therefore, 
     * we may have more than one boundary
     */
    public XPolygon[] getOutlines(int frame) {
	if(frame < start_frame || frame > end_frame)
	    return null;
	return masks[frame-start_frame].getAllBoundary();
    }

    /**
     * Delete an outline polygon from an object.
     */
    public boolean deletePolygon(Polygon poly, int frame) {
	boolean deleted = false;
	// A frame outside the span leaves deleted false, so nothing is printed and false is returned.
	if(frame >= start_frame && frame <= end_frame)
	    deleted = masks[frame-start_frame].remove(poly);
	if(deleted)
	    System.err.println("Remove a polygon from mask!");
	return deleted;
    }

    /**
     * Add one or more polygons to expand the mask. This polygon is 
     * treated as the outer boundary.
     */
    public void addPolygon(XPolygon[] polys, int frame) {
	if(frame < start_frame || frame > end_frame)
	    return;
	masks[frame-start_frame].add(polys);
	System.err.println("Add polygon to mask!");
    }

    public Rectangle getBoundingBox(int frame) {
	if(frame < start_frame || frame > end_frame)
	    return null;
	return masks[frame-start_frame].getBoundingBox();
    }

    public Mask getMask(int f) {
	if(f < start_frame || f > end_frame)
	    return null;
	return masks[f-start_frame];
    }

    /**
     * Used by motion tracking to update a mask.
     */
    public void setMask(int f, Mask m) {
	if(f < start_frame || f > end_frame)
	    return;
	masks[f-start_frame] = m;
    }

    /**
     * A frame inside the span replaces that mask. Any other frame, earlier or later, grows the
     * array by one and stores m as the new last frame at end_frame + 1; in that case f does not
     * choose the slot.
     */
    public void addMask(int f, Mask m) {
	if(f >= start_frame && f <= end_frame) 
	    masks[f-start_frame] = m;
	else {
	    Mask old_masks[] = masks;
	    masks = new Mask[masks.length + 1];
	    System.arraycopy(old_masks, 0, masks, 0, old_masks.length);
	    end_frame ++;
	    masks[end_frame-start_frame] = m;
	}
    }

    public void removeAllRegions(){
      regions.removeAllElements();
    }

    public VideoRegion addRegion(int rid, int f, boolean[][] mask, Point p, 
				 float[] clr, int pn, float[] aff,
				 int[] crgs){
      // Regions are matched by rid. A known rid gets the new frame appended and the method returns
      // null. Only a rid seen for the first time creates a region, tagged with this object's oid,
      // and that new region is returned.
      boolean found = false;
      Enumeration te = regions.elements();
      while(te.hasMoreElements()) {
	VideoRegion t = (VideoRegion)te.nextElement();
	if(t.rid == rid) {
	  found = true;
	  t.addMask(f, mask, p, clr, pn, aff, crgs);
	  break;  //only one can be true.
	}
      }

      if(!found) {
	VideoRegion newRegion = new VideoRegion(rid, oid, f, mask, p, 
						clr, pn, aff, crgs);
	regions.addElement(newRegion);
	return newRegion;
      }
      else
	return null;
    }

    public void removeRegions(int f) {
      // Regions that begin at or after frame f are dropped entirely, and older ones are asked to
      // remove f. After a removal, i and n both step back so that the element shifted into slot i
      // is still checked.
      for(int i = 0, n = regions.size(); i < n; i ++) {
	VideoRegion t = (VideoRegion)regions.elementAt(i);
	if(t.start_frame >= f) {
	  regions.removeElementAt(i);
	  n --;
	  i --;
	}
	else {
	  t.remove(f);
	}
      }
    }

    public void removeRegion(VideoRegion region){
      regions.removeElement(region);
    }

    public VideoRegion[] getRegions(){
      VideoRegion[] regs = new VideoRegion[regions.size()];
      regions.copyInto(regs);
      return regs;
    }

    /**
     * The layout is oid, start_frame and end_frame as ints, then the masks array as one serialized
     * object, then the region count and each region's rid. read consumes the same sequence.
     */
    public void write(DataOutputStream out) throws IOException {
      out.writeInt(oid);
      out.writeInt(start_frame);
      out.writeInt(end_frame);
      ObjectOutput objOut = new ObjectOutputStream(out);
      objOut.writeObject(masks);
      //write region table
      out.writeInt(regions.size());
      Enumeration et = regions.elements();
      while(et.hasMoreElements()) {
	VideoRegion t = (VideoRegion)et.nextElement();
	out.writeInt(t.rid);
      }
    }
  
    public void read(DataInputStream in, Hashtable all_regions) 
	throws IOException {
	oid = in.readInt();
	start_frame = in.readInt();
	end_frame   = in.readInt();
	// Only classes that isMaskDataClass accepts may be deserialized, and any proxy class is
	// refused; both raise InvalidClassException, which leaves as an IOException. A
	// ClassNotFoundException is only reported, and masks keeps its previous value.
	try{
	    ObjectInput objIn = new ObjectInputStream(in) {
		protected Class resolveClass(ObjectStreamClass desc)
		    throws IOException, ClassNotFoundException {
		    if(!isMaskDataClass(desc.getName()))
			throw new InvalidClassException(desc.getName(),
							 "unexpected class in mask data");
		    return super.resolveClass(desc);
		}

		protected Class resolveProxyClass(String[] interfaces)
		    throws IOException, ClassNotFoundException {
		    throw new InvalidClassException("proxy",
						     "unexpected class in mask data");
		}
	    };
	    masks = (Mask[])objIn.readObject();
	}catch(ClassNotFoundException e) {
	    System.err.println("Error in VideoObject.read: reading masks");
	}

	//the stored region ids are skipped; regions are taken from all_regions
	int n = in.readInt();
	// The count and the ids are read only to move the stream past the end of this object's record.
	for(int i = 0; i < n; i ++) {
	  in.readInt();
	}

	// Membership comes from the oid stored on each region in the shared table, so every region
	// there with this object's oid joins the list.
	Enumeration et = all_regions.elements();
	while(et.hasMoreElements()) {
	  VideoRegion t = (VideoRegion)et.nextElement();
	  if(t.oid == oid)
	    regions.addElement(t);
	}
    }

    /* classes that may appear in the serialized mask array */
    private static boolean isMaskDataClass(String name) {
	// Leading '[' characters mark array dimensions. Example: "[Limage.Mask;" strips to
	// "image.Mask" and is accepted, while "[I" has no 'L' element and is accepted as a primitive
	// array. Plain names pass only with an image. or java. prefix.
	int i = 0;
	while(i < name.length() && name.charAt(i) == '[')
	    i ++;
	if(i > 0) {
	    if(name.charAt(i) != 'L' || !name.endsWith(";"))
		return true;	//array of primitives
	    name = name.substring(i + 1, name.length() - 1);
	}
	return name.startsWith("image.") || name.startsWith("java.");
    }

    /*get the feature vectors for this object and the regions */
    public ObjectFeature compute(VideoShot shot, boolean saveTraj, 
				 String mapType){
      ObjectFeature objFT = new ObjectFeature(shot.getSID(), this.oid);
      objFT.start_frame = start_frame;
      objFT.end_frame = end_frame;
      objFT.traj_x = new int[masks.length];
      objFT.traj_y = new int[masks.length];

      Point center;
      int[] dim = new int[1];
      int lastm = 0; 
      float[][] map1 = null, map2 = null;
      float thresh = 1.5f;
      float[] flowData = new float[2];
      for(int i = 0; i < masks.length; i ++){
	// dim[0] comes back holding a size, which is stored as pixelnum for the first frame and
	// compared across frames.
	center = ImageProc.getCenter(masks[i].getOutBoundary(), dim);
	if(i == 0) {
	  objFT.pixelnum = dim[0];
	  lastm = dim[0];
	}
	else {
	  // lastm is the reference size, and it changes only when a threshold is crossed. Example:
	  // from 100, a frame of 160 gives 1.6 > 1.5, sets scale[1] and makes 160 the reference; 140
	  // gives 1.4 and changes nothing; 60 gives 0.6 < 0.667 and sets scale[0].
	  if((float)dim[0]/lastm > thresh) {
	    objFT.scale[1] = 1;
	    lastm = dim[0];
	  }
	  else if((float)dim[0]/lastm < 0.667) {
	    objFT.scale[0] = 1;
	    lastm = dim[0];
	  }
	}

	objFT.traj_x[i] = center.x; 
	objFT.traj_y[i] = center.y;
	if(saveTraj){
	  if(i > 0){
	    // The shot image index is relative to the shot's first frame. map1 holds the previous
	    // frame's map, so each flow is measured between consecutive frames and added to the
	    // running total.
	    map2 = shot.getImageData(start_frame-shot.getStartFrame()+i, mapType).getIntensityMap();

	    OpticalFlow ofs = new OpticalFlow(map1, map2, null, 8, 7, 12);
	    float[] around_m = ofs.global_mv(masks[i]);
	    map1 = map2;
	    System.err.println(i+":"+ around_m[0]+","+around_m[1]);
	    flowData[0] = flowData[0] + around_m[0];
	    flowData[1] = flowData[1] + around_m[1];
	    // The summed global motion is removed from the center. The compound assignment truncates
	    // toward zero, so 50 - 3.6 stores 46.
	    objFT.traj_x[i] -= flowData[0];
	    objFT.traj_y[i] -= flowData[1];
	  }
	  else{
	    map1 = shot.getImageData(start_frame-shot.getStartFrame(), mapType).getIntensityMap();
	  }
	}
      }

      //check whether there are holes in this object
      objFT.num_holes = masks[0].getInBoundary().length;
      // Shape features use only the first frame's mask. perimeter sums every outer boundary, while
      // outline keeps the single boundary with the longest perimeter.
      XPolygon[] polys = masks[0].getOutBoundary();
      objFT.perimeter = 0.f;
      float max_per = 0.f;
      for(int i = 0; i < polys.length; i ++) {
	float per = ImageProc.perimeter(polys[i]);
	if(per > max_per) {	//using the largest object's perimeter
	  objFT.outline = new Polygon(polys[i].xpoints, polys[i].ypoints,
				      polys[i].npoints);
	  max_per = per;
	}
	objFT.perimeter += per;
      }

      float[] gf = ImageProc.geo_features(masks[0].getMask());
      objFT.aspect_ratio = gf[0];
      objFT.angle = gf[1];
      // gf[2] serves as the area in P²/(4πA), which yields 1 for a circle (P = 2πr, A = πr²) and
      // grows for less compact shapes.
      objFT.circularity = (float)
	   (objFT.perimeter * objFT.perimeter / (4*Math.PI * gf[2]));

      objFT.temporal = new StructureFeature(0, regions.size());
      
      //compute the spatial order between adjacent during each frame
      Hashtable ht = new Hashtable();
      VideoRegion[] regs = new VideoRegion[regions.size()];
      regions.copyInto(regs);
      int s = 0;
      // data holds one entry per pair (i, j) with i < j, in the order (0,1), (0,2), ..., (1,2),
      // .... An entry is 1 if region i starts later, -1 if it starts earlier, and untouched on a
      // tie. ht keeps the distinct start frames, each mapped to the first rid seen with it.
      for(int i = 0; i < regs.length; i ++) {
	if(!ht.containsKey(new Integer(regs[i].start_frame)))
	  ht.put(new Integer(regs[i].start_frame), new Integer(regs[i].rid));

	objFT.temporal.rid_pos_table.put(new Integer(regs[i].rid), new Integer(i));

	for(int j = i+1; j < regs.length; j ++) {
	  if(regs[i].start_frame > regs[j].start_frame)
	    objFT.temporal.data[s] = 1.f;
	  else if(regs[i].start_frame < regs[j].start_frame)
	    objFT.temporal.data[s] = -1.f;
	  s ++;
	}
      }

      objFT.sog = new StructureFeature[ht.size()];
      objFT.topology = new StructureFeature[ht.size()];
      s = 0;
      Enumeration ent =  ht.keys();
      // Each distinct start frame k is taken in hashtable order, and the regions alive at k feed a
      // spatial-order feature from their centers and a topology feature from their outlines. s
      // advances even when no region qualifies, leaving null slots so positions stay aligned.
      while(ent.hasMoreElements()) {
	Integer k = (Integer)ent.nextElement();
	Vector vt = new Vector();
	for(int i = 0; i < regs.length; i ++)
	  if(regs[i].start_frame <= k.intValue() && 
	     regs[i].end_frame >= k.intValue())
	    vt.addElement(regs[i]);

	if(vt.size() > 0) {
	  polys = new XPolygon[vt.size()];
	  Point[] centers = new Point[polys.length];
	  objFT.sog[s] = new StructureFeature(k.intValue(), polys.length);
	  objFT.topology[s] = new StructureFeature(k.intValue(), polys.length);
	  int[] tarray = new int[1];
	  for(int i = 0; i < polys.length; i ++) {
	    VideoRegion t = (VideoRegion)vt.elementAt(i);
	    polys[i] = t.getOutline(k);
	    centers[i] = ImageProc.getCenter(t.getOutBoundary(k.intValue()), tarray);
	    objFT.sog[s].rid_pos_table.put(new Integer(t.rid), new Integer(i));
	    objFT.topology[s].rid_pos_table.put(new Integer(t.rid), new Integer(i));
	  }

	  //own xy
	  objFT.sog[s].data = StructureFeature.compute_SOG(centers);

	  //spatial topological relation
	  objFT.topology[s].data = StructureFeature.compute_topology(polys);
	}
	s ++;
      }

      objFT.regions = null;
      return objFT;
    }

    public Vector computeMotion(VideoShot shot,String maptype) {
      // * global_affine(masks[i], false),  //forward motion
      // * global_affine(masks[i], true),  //backward motion
      Vector vt = new Vector();
      int[] dim = new int[1];
      float[][] map1 = null, map2;
      // Each entry is 18 floats: the center of frame i, then 8 forward and 8 backward global
      // affine values estimated between frames i-1 and i on frame i-1's mask. Frame 0 only loads
      // the first intensity map, so the result has one entry fewer than masks.
      for(int i = 0; i < masks.length; i ++){
	float[] np = new float[18];
	Point center = ImageProc.getCenter(masks[i].getOutBoundary(), dim);
	np[0] = center.x; 
	np[1] = center.y;

	OpticalFlow flow;
	if(i > 0){
	  System.out.print((i-1)+": ");
	  map2 = shot.getImageData(start_frame-shot.getStartFrame()+i, maptype).getIntensityMap();

	  flow = new OpticalFlow(map1, map2, null, 8, 7, 12);
	  float[] a = flow.global_affine(masks[i-1], false);
	  np[2] = a[0];
	  np[3] = a[1];
	  np[4] = a[2];
	  np[5] = a[3];
	  np[6] = a[4];
	  np[7] = a[5];
	  np[8] = a[6];
	  np[9] = a[7];
	  a = flow.global_affine(masks[i-1], true);
	  np[10] = a[0];
	  np[11] = a[1];
	  np[12] = a[2];
	  np[13] = a[3];
	  np[14] = a[4];
	  np[15] = a[5];
	  np[16] = a[6];
	  np[17] = a[7];
	  map1 = map2;

	  vt.addElement(np);
	  for(int j = 0; j < np.length; j ++)
	    System.out.print(np[j]+" ");
	  System.out.println();
	}
	else{
	  map1 = shot.getImageData(start_frame-shot.getStartFrame(), maptype).getIntensityMap();
	}
      }
      
      return vt;
    }
  }
