/*
 * Tracks one region over a contiguous run of frames, keeping per-frame mask, mean colour, affine
 * values, pixel count and neighbour ids in parallel arrays indexed by frame minus start_frame. The
 * constructor creates a one-frame region, addMask replaces or appends a frame, remove truncates
 * the tail, and merge combines two regions over the union of their frame ranges. The raw mask of
 * the most recently added frame is also cached with its upper-left point for direct retrieval.
 * write and read store the frame range as plain ints followed by the arrays as serialized objects,
 * and compute turns the arrays into a RegionFeature.
 */
package db;

import image.ImageProc;
import image.IntVector;
import image.Mask;
import image.XPolygon;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class VideoRegion {

	public int oid = -1;
	public int rid = -1;
	public int start_frame;
	public int end_frame;

	/**
	 * Cache for the last frame passed to the constructor or addMask; -1 means no cached mask, so
	 * getMask and getUL return null for any frame other than this one.
	 */
	private int mask_frame = -1;
	private boolean[][] lmask = null;
	private Point lul = null;

	//----------------- once computed, can be stored
	private Mask[] masks = null;
	/**
	 * Each per-frame array holds end_frame - start_frame + 1 entries once built, and all five must
	 * stay the same length.
	 */
	private float[][] clrs = null;
	private float[][] affines = null;
	private int[] pixelnums = null;
	private int[][] con_regs = null;	//neighbours

	/**
	 * Deserialization accepts only classes in the image package and java packages and rejects
	 * every other class.
	 */
	private static final ObjectInputFilter REGION_FILTER =
			ObjectInputFilter.Config.createFilter("image.*;java.**;!*");

	public VideoRegion(int r, int o, int fnum, boolean[][] lm, Point u,
						float[] clr, int pn, float[] aff, int[] crgs) {
		rid = r;
		oid = o;
		start_frame = end_frame = fnum;
		mask_frame = fnum;
		lmask = lm;
		lul = u;
		masks = new Mask[1];
		masks[0] = new Mask(lmask, lul);
		clrs = new float[1][];
		clrs[0] = clr;
		affines = new float[1][];
		affines[0] = aff;
		pixelnums = new int[1];
		pixelnums[0] = pn;
		con_regs = new int[1][];
		con_regs[0] = crgs;
	}

	public VideoRegion(DataInputStream dis, boolean online) throws IOException {
		read(dis);
	}

	public void merge(VideoRegion reg) {
		// nfs..nfe is the union of both frame ranges and fs..fe their overlap, e.g. this 3..6 and
		// reg 5..9 give union 3..9 and overlap 5..6. The ranges must overlap or touch, since the
		// loops index straight into both arrays.
		int nfs = start_frame > reg.start_frame ? reg.start_frame : start_frame;
		int nfe = end_frame < reg.end_frame ? reg.end_frame : end_frame;
		int fs = start_frame < reg.start_frame ? reg.start_frame : start_frame;
		int fe = end_frame > reg.end_frame ? reg.end_frame : end_frame;
		Vector nma = new Vector();	//new masks
		Vector ncol = new Vector();	//new colors
		Vector naff = new Vector();	//new affines
		IntVector npn = new IntVector();	//new pixel nums
		Vector ncon = new Vector(); //new connected regions

		// Leading frames present only in reg; with the example above this runs zero times because
		// this starts first.
		for (int i = nfs; i < start_frame; i++) {
			nma.addElement(reg.masks[i - reg.start_frame]);
			ncol.addElement(reg.clrs[i - reg.start_frame]);
			naff.addElement(reg.affines[i - reg.start_frame]);
			npn.add(reg.pixelnums[i - reg.start_frame]);
			ncon.addElement(reg.con_regs[i - reg.start_frame]);
		}

		// Leading frames present only in this, e.g. frames 3 and 4 in the example.
		for (int i = nfs; i < reg.start_frame; i++) {
			nma.addElement(this.masks[i - start_frame]);
			ncol.addElement(this.clrs[i - start_frame]);
			naff.addElement(this.affines[i - start_frame]);
			npn.add(this.pixelnums[i - start_frame]);
			ncon.addElement(this.con_regs[i - start_frame]);
		}

		for (int i = fs; i <= fe; i++) {
			System.err.print(i+"/"+fe+"\r");
			//nma
			Mask m1 = masks[i - start_frame];
			Mask m2 = reg.masks[i - reg.start_frame];
			Rectangle rec1 = m1.getBoundingBox();
			Rectangle rec2 = m2.getBoundingBox();
			// x1..x2 and y1..y2 span the union of both bounding boxes in image coordinates.
			int x1 = rec1.x > rec2.x ? rec2.x : rec1.x;
			int y1 = rec1.y > rec2.y ? rec2.y : rec1.y;
			int x2 = (rec1.x + rec1.width - 1) < (rec2.x + rec2.width - 1) ?
					 (rec2.x + rec2.width - 1) : (rec1.x + rec1.width - 1);
			int y2 = (rec1.y + rec1.height - 1) < (rec2.y + rec2.height - 1) ?
					 (rec2.y + rec2.height - 1) : (rec1.y + rec1.height - 1);

			int expan = 2;	//dilate or erode expand or shrink a certain number of pixel
			// The matrix is padded by expan on every side so the dilation has room to grow past
			// the bounding box.
			boolean[][] matrix = new boolean[y2 - y1 + 1 + 2 * expan][x2 - x1 + 1 + 2 * expan];
			for (int y = y1; y <= y2; y++) {
				for (int x = x1; x <= x2; x++) {
					if (m1.imgxy(x, y) || m2.imgxy(x, y)) {
						matrix[y - y1 + expan][x - x1 + expan] = true;
					}
				}
			}
			// Dilation followed by erosion (a closing) fills small gaps between the two masks. The
			// origin is then moved back by expan so the mask keeps its image position.
			matrix = ImageProc.erosion(ImageProc.dilation(matrix, 2.0f), 2.0f);
			nma.addElement(new Mask(matrix, new Point(x1 - expan, y1 - expan)));

			//ncol
			int pn1 = pixelnums[i - start_frame];
			int pn2 = reg.pixelnums[i - reg.start_frame];
			npn.add(pn1 + pn2);
			// The colour comes from the larger part; on a tie this region's colour is kept.
			if (pn1 >= pn2) {
				ncol.addElement(this.clrs[i - start_frame]);
			}
			else {
				ncol.addElement(reg.clrs[i - reg.start_frame]);
			}

			// neighbours: union of both lists without this region id
			int[] cr1 = con_regs[i - start_frame];
			int[] cr2 = reg.con_regs[i - reg.start_frame];
			IntVector iv = new IntVector();
			if (cr1 != null) {
				for (int jj = 0; jj < cr1.length; jj++) {
					iv.add(cr1[jj]);
				}
			}
			if (cr2 != null) {
				for (int jj = 0; jj < cr2.length; jj++) {
					// Only reg's list is filtered for this rid; duplicates are checked against cr1
					// alone.
					if (cr2[jj] == this.rid) {	//can not be the same as the rid
						continue;
					}
					boolean found = false;
					if (cr1 != null) {
						for (int k = 0; k < cr1.length; k++) {
							if (cr1[k] == cr2[jj]) {
								found = true;
								break;
							}
						}
					}

					if (found == false) {
						iv.add(cr2[jj]);
					}
				}
			}
			// An empty neighbour union is stored as null, matching frames that have no neighbours.
			if (iv.number() > 0) {
				int[] cr = new int[iv.number()];
				System.arraycopy(iv.v, 0, cr, 0, iv.number());
				ncon.addElement(cr);
			}
			else {
				ncon.addElement(null);
			}

			//naff
			naff.addElement(this.affines[i - start_frame]);
		}
		// Trailing frames present only in reg, e.g. frames 7 to 9 in the example, giving 7 entries
		// for frames 3..9.
		for (int i = end_frame + 1; i <= nfe; i++) {
			nma.addElement(reg.masks[i - reg.start_frame]);
			ncol.addElement(reg.clrs[i - reg.start_frame]);
			naff.addElement(reg.affines[i - reg.start_frame]);
			npn.add(reg.pixelnums[i - reg.start_frame]);
			ncon.addElement(reg.con_regs[i - reg.start_frame]);
		}

		for (int i = reg.end_frame + 1; i <= nfe; i++) {
			nma.addElement(this.masks[i - start_frame]);
			ncol.addElement(this.clrs[i - start_frame]);
			naff.addElement(this.affines[i - start_frame]);
			npn.add(this.pixelnums[i - start_frame]);
			ncon.addElement(this.con_regs[i - start_frame]);
		}

		masks = new Mask[nma.size()];
		nma.copyInto(masks);
		clrs = new float[ncol.size()][];
		ncol.copyInto(clrs);
		affines = new float[naff.size()][];
		naff.copyInto(affines);
		pixelnums = new int[npn.number()];
		System.arraycopy(npn.v, 0, pixelnums, 0, npn.number());
		con_regs = new int[ncon.size()][];
		ncon.copyInto(con_regs);
		start_frame = nfs;
		end_frame = nfe;
	}

	/**
	 * A frame inside the current range is overwritten in place; any other frame is appended after
	 * end_frame.
	 */
	public void addMask(int fnum, boolean[][] lm, Point u,
					float[] clr, int pn, float[] aff, int[] crgs) {
		if (fnum >= start_frame && fnum <= end_frame) { //replace an existing frame
			lmask = lm;
			mask_frame = fnum;
			lul = u;
			masks[fnum - start_frame] = new Mask(lmask, lul);
			clrs[fnum - start_frame] = clr;
			affines[fnum - start_frame] = aff;
			pixelnums[fnum - start_frame] = pn;
			con_regs[fnum - start_frame] = crgs;
		}
		else {	//extend
			lmask = lm;
			mask_frame = fnum;
			lul = u;
			Mask[] new_mask = new Mask[masks.length + 1];
			System.arraycopy(masks, 0, new_mask, 0, masks.length);
			new_mask[masks.length] = new Mask(lmask, lul);
			masks = new_mask;

			float[][] nclr = new float[clrs.length + 1][];
			System.arraycopy(clrs, 0, nclr, 0, clrs.length);
			nclr[clrs.length] = clr;
			clrs = nclr;

			float[][] naff = new float[affines.length + 1][];
			System.arraycopy(affines, 0, naff, 0, affines.length);
			naff[affines.length] = aff;
			affines = naff;

			int[] npn = new int[pixelnums.length + 1];
			System.arraycopy(pixelnums, 0, npn, 0, pixelnums.length);
			npn[pixelnums.length] = pn;
			pixelnums = npn;

			int[][] ncr = new int[con_regs.length + 1][];
			System.arraycopy(con_regs, 0, ncr, 0, con_regs.length);
			ncr[con_regs.length] = crgs;
			con_regs = ncr;
			// The new entry always becomes end_frame + 1 whatever fnum is, so a gap or an earlier
			// frame only triggers the warning below.
			end_frame++;
			if (fnum != end_frame) {
				System.err.println("Warning: try to add a region skipping frame");
			}
		}
	}

	/**
	 * Keeps frames start_frame..fnum-1, e.g. start 10, end 15, remove(12) keeps 10 and 11 and sets
	 * end_frame to 11. The first frame cannot be removed, and out-of-range frames are ignored.
	 */
	public void remove(int fnum) {
		if (fnum > start_frame && fnum <= end_frame) {
			// The cached raw mask is dropped if it belongs to a frame being removed.
			if (mask_frame >= fnum) {
				lmask = null;
				lul = null;
				mask_frame = -1;
			}
			int len = fnum - start_frame;

			Mask[] new_masks = new Mask[len];
			System.arraycopy(masks, 0, new_masks, 0, len);
			masks = new_masks;

			float[][] nclr = new float[len][];
			System.arraycopy(clrs, 0, nclr, 0, len);
			clrs = nclr;

			float[][] naff = new float[len][];
			System.arraycopy(affines, 0, naff, 0, len);
			affines = naff;

			int[] npn = new int[len];
			System.arraycopy(pixelnums, 0, npn, 0, len);
			pixelnums = npn;

			int[][] ncr = new int[len][];
			System.arraycopy(con_regs, 0, ncr, 0, len);
			con_regs = ncr;
			end_frame = fnum - 1;
		}
		else return;
	}

	public XPolygon[] getOutlines(int fnum) {
		if (fnum >= start_frame && fnum <= end_frame) {
			return masks[fnum - start_frame].getAllBoundary();
		}
		else {
			return null;
		}
	}

	public XPolygon[] getOutBoundary(int fnum) {
		if (fnum >= start_frame && fnum <= end_frame) {
			return masks[fnum - start_frame].getOutBoundary();
		}
		else return null;
	}

	public boolean[][] getMask(int fnum) {
		// Only the cached frame has a raw mask; a region built from a stream keeps mask_frame at
		// -1.
		if (fnum == mask_frame) return lmask;
		else return null;
	}

	public Point getUL(int fnum) {
		if (fnum == mask_frame) return lul;
		else return null;
	}

	public float[] getMeanColor(int f) {
		if (f >= start_frame && f <= end_frame) {
			return clrs[f - start_frame];
		}
		else return null;
	}

	public float[] getAffine(int f) {
		if (f >= start_frame && f <= end_frame) {
			return affines[f - start_frame];
		}
		else return null;
	}

	/**
	 * Frames outside the range report zero pixels rather than null.
	 */
	public int getPixelNumber(int f) {
		if (f >= start_frame && f <= end_frame) {
			return pixelnums[f - start_frame];
		}
		else return 0;
	}

	public int[] getNeighbors(int f) {
		if (f >= start_frame && f <= end_frame) {
			return con_regs[f - start_frame];
		}
		else return null;
	}

	/**
	 * Removes n_rid from every frame's neighbour list. Null lists stay null, but a list that
	 * becomes empty is stored as a zero-length array.
	 */
	public void removeNeighbor(int n_rid) {
		for (int i = 0; i < con_regs.length; i++) {
			int[] crs = con_regs[i];
			if (crs != null) {
				IntVector iv = new IntVector();
				for (int j = 0; j < crs.length; j++) {
					if (crs[j] != n_rid) {
						iv.add(crs[j]);
					}
				}
				int[] ncrs = new int[iv.number()];
				System.arraycopy(iv.v, 0, ncrs, 0, iv.number());
				con_regs[i] = ncrs;
			}
		}
	}

	/**
	 * The four header ints go out first as raw data, then the object stream writes its own header
	 * and the five arrays; read must consume them in this same order.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(rid);
		dos.writeInt(oid);
		dos.writeInt(start_frame);
		dos.writeInt(end_frame);
		ObjectOutput oos = new ObjectOutputStream(dos);
		oos.writeObject(masks);
		oos.writeObject(clrs);
		oos.writeObject(affines);
		oos.writeObject(pixelnums);
		oos.writeObject(con_regs);
	}

	public void read(DataInputStream dis) throws IOException {
		rid = dis.readInt();
		oid = dis.readInt();
		start_frame = dis.readInt();
		end_frame = dis.readInt();
		try {
			ObjectInputStream ois = new ObjectInputStream(dis);
			ois.setObjectInputFilter(REGION_FILTER);
			masks = (Mask[])ois.readObject();
			clrs = (float[][])ois.readObject();
			affines = (float[][])ois.readObject();
			pixelnums = (int[])ois.readObject();
			con_regs = (int[][])ois.readObject();
		}
		catch (ClassNotFoundException ce) {
		}
	}

	public RegionFeature compute(int fid, int type) {
		RegionFeature rf = new RegionFeature(fid, oid, rid);
		rf.start_frame = start_frame;
		rf.end_frame = end_frame;
		rf.traj_x = new int[masks.length];
		rf.traj_y = new int[masks.length];
		int[] pn = new int[1];
		int prev_pn = 0;
		// getCenter returns the centre of the outer boundary and writes the pixel count into
		// pn[0].
		for (int i = 0; i < masks.length; i++) {
			Point c = ImageProc.getCenter(masks[i].getOutBoundary(), pn);
			if (i == 0) {
				rf.pixelnum = pn[0];
				prev_pn = pn[0];
			}
			else if (((float)pn[0] / prev_pn) > 2.0f) {
				rf.scale[1] = 1;
				prev_pn = pn[0];
			}
			else if (((float)pn[0] / prev_pn) < 0.5) {
				rf.scale[0] = 1;
				prev_pn = pn[0];
			}
			rf.traj_x[i] = c.x;
			rf.traj_y[i] = c.y;
		}

		// Hole count, outline, perimeter and geometry are taken from the first frame only.
		rf.num_holes = masks[0].getInBoundary().length;
		XPolygon[] outbound = masks[0].getOutBoundary();
		rf.perimeter = 0.0f;
		float tmp_p = 0.0f;
		for (int i = 0; i < outbound.length; i++) {
			float p = ImageProc.perimeter(outbound[i]);
			// The outline is the outer boundary with the largest perimeter, while rf.perimeter
			// sums all outer boundaries. With strict >, ties keep the earlier boundary.
			if (p > tmp_p) {
				rf.outline = new Polygon(outbound[i].xpoints,
								outbound[i].ypoints, outbound[i].npoints);
				tmp_p = p;
			}
			rf.perimeter += p;
		}

		float[] fv = ImageProc.geo_features(masks[0].getMask());
		rf.aspect_ratio = fv[0];
		rf.angle = fv[1];
		// circularity is perimeter squared over 4π times the third value from geo_features.
		rf.circularity = (float)(rf.perimeter * rf.perimeter /
								(4.0 * Math.PI * fv[2]));
		rf.clrs = clrs[0];
		rf.affines = affines[0];
		rf.con_regs = con_regs[0];
		return rf;
	}

	/**
	 * Returns a copy of the outer boundary with the largest perimeter, or null when the frame is
	 * out of range or no boundary has a positive perimeter.
	 */
	public XPolygon getOutline(int fnum) {	//for best outline
		XPolygon[] polys = getOutBoundary(fnum);
		if (polys == null) return null;
		XPolygon outline = null;
		float tmp_p = 0.0f;
		for (int i = 0; i < polys.length; i++) {
			float p = ImageProc.perimeter(polys[i]);
			if (p > tmp_p) {
				outline = new XPolygon(polys[i].xpoints, polys[i].ypoints, polys[i].npoints);
				tmp_p = p;
			}
		}
		return outline;
	}
}
