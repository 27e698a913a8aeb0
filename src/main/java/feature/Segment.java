/*
 * Splits a frame of per-pixel feature vectors into labelled regions, kept both as a per-pixel
 * label grid and as a list of RegionInfo records holding feature means, a bounding box and links
 * to adjacent regions. The labelling constructors run a fixed pipeline: a raster scan builds
 * regions from 4-neighbour feature similarity, with a parent table that resolves label
 * equivalences; adjacency is built; similar neighbours are merged; small regions are absorbed;
 * edge pixels are assigned; motion may split regions through a nested Segment; genmask turns the
 * grid into per-region masks. After genmask, region boxes are in image coordinates while the label
 * grid stays local, and the public refine, merge and export methods work on masks and neighbour
 * links. Region tags are bit flags that steer which neighbours may merge.
 */
package feature;

import image.ImageIO;
import image.ImageProc;
import image.IntVector;
import image.Mask;
import image.PubFunc;
import image.XPolygon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class Segment {
  /**
   * Tag values are distinct bits, so a region can carry several at once (combined with | and
   * tested with &); FG_REG + NEW_REG + BG_REG is 7, which matches any of the three.
   */
  public static final int FG_REG = 2;
  public static final int BG_REG = FG_REG*2;
  public static final int NEW_REG = 1;
  public static final int TRK_REG = 8;

  //Geometric
  private int[][] lab;
  /**
   * Dimensions of the label grid lab, which holds one entry per feature pixel: -3 for pixels
   * outside the valid mask, -1 for edge pixels still to be assigned, otherwise a region id.
   */
  private int row, col;
  
  //Color
  private float clrw[] = null;
  /**
   * Holds RegionInfo objects. While a labelling scan runs, a region's index is its label minus
   * start; merges and removals break that correspondence afterwards.
   */
  private Vector reglist;
  /**
   * Next unused region id; refine and refine0 pass it to nested Segments and take back their
   * nextID() so that numbering continues without reuse.
   */
  private int available_id;
  /**
   * Squared colour threshold compared against PubFunc.sqdist results weighted by clrw.
   */
  private float sqth;

  /**
   * Next label handed out during a raster scan; it starts at start and grows by one per new
   * region.
   */
  private int tag;

  /**
   * First id of this segmentation; subtracting it from a label gives the region's position in
   * reglist during labelling, and eliminatenew treats ids at or above it as created here.
   */
  private int start;

  private float accuracy = 1.0f;

  /**
   * Minimum share of a region's pixels that must vote for one earlier region before trackback
   * accepts it; the test is strictly greater.
   */
  private static final float  COV_PER = 0.20f;

  /**
   * Segments a single frame with no tracking: sequential labelling, merging, elimination and
   * optional edge and motion steps, all on local coordinates, with origin applied only at genmask.
   */
  public Segment(int start_id, float th, float lm[], int Sth, float outfeats[][][],
		  EdgeMap emap,float ref[][][], float Rth,
		  boolean valid[][], Point origin)
    {
	// th is squared once here so that later tests compare against squared weighted distances
	// directly.
	sqth = th*th;
	start = start_id;
	tag = start_id;
	// One weight per feature channel; with lm null every channel weighs 1.
	clrw = new float[ outfeats[0][0].length ];
	if (lm == null){
	  for (int j = 0; j < clrw.length; j++)
	    clrw[j] = 1.f;
	}else{
	  for (int j = 0; j < clrw.length; j++)
	    clrw[j] = lm[j];
	}
	// A null origin leaves region boxes in local coordinates after genmask.
	if (origin == null) origin = new Point(0, 0);
	row = outfeats.length;
	col = outfeats[0].length;
	lab = new int[row][col];
	reglist = new Vector ();

	System.out.println("Intraframe labeling ...");
	intralabel(outfeats, emap, valid);
	// merge runs with connect_tagged true, so same-tag neighbours are eligible as well as any pair
	// involving a NEW_REG region.
	merge(Sth, true);
	// Tiny regions first go only to neighbours within twice the colour distance; for th = 10, sqth
	// is 100 and Dth is 400.
	eliminate(Sth/2, sqth*4.f);
	if (emap != null) labeledge(outfeats);
	// With Dth at 1e10 this pass lets any remaining region of at most Sth pixels join its closest
	// neighbour whatever the colour gap; a region with no neighbours stays.
	eliminate(Sth, 1.e10f);
	if (ref != null){
	  System.err.println("Motion split ... ");
	  labelflow(outfeats, ref, Rth, Sth);
	}
	// genmask must come after every step that edits lab, because it is the point where boxes move
	// to image coordinates.
	genmask(origin);
	// edge_merge runs after genmask because it reads region masks and converts image coordinates
	// back through origin to index emap.map.
	if (emap != null) edge_merge(emap, origin);
    }

    /**
     * Labels the true pixels of valid into 4-connected components without features; refine and
     * refine0 use it to split a region mask into pieces, with origin set to the mask's corner so
     * the pieces come out in image coordinates.
     */
    public Segment(int start_id, boolean valid[][], Point origin)
    {	
	start = start_id;
	tag = start_id;
	row = valid.length;
	col = valid[0].length;
	lab = new int[row][col];
	reglist = new Vector();
	blabel(valid);
	genmask(origin);
    }

    /**
     * Segments a frame against regions from an earlier frame: xlabel marks new seeds that match an
     * earlier region, and interlabel gives regions the ids and tags of the earlier regions they
     * overlap. After that the pipeline follows the single-frame constructor.
     */
    public Segment(int start_id, float th, float lm[], int Sth, float outfeats[][][], 
		   EdgeMap emap, RegionInfo reginfos[], 
		   boolean val[][], float ref[][][], float Rth, 
		   Point origin,
		   boolean keep_new, float ACCURACY, boolean FG_connect)
    {
	sqth = th*th;
	if (ACCURACY > 0.f) accuracy = ACCURACY;
	start = start_id;
	tag = start_id;
	clrw = new float[ outfeats[0][0].length ];
	if (lm == null){
	  for (int j = 0; j < clrw.length; j++)
	    clrw[j] = 1.f;
	}else{
	  for (int j = 0; j < clrw.length; j++)
	    clrw[j] = lm[j];
	}

	if (origin == null) origin = new Point(0, 0);
	row = outfeats.length;
	col = outfeats[0].length;
	lab = new int[row][col];
	reglist = new Vector();
	System.out.println("Interframe labeling ...");
	// Doubling sqth loosens the feature match used by xlabel and trackback against earlier
	// regions; it is halved back before merge so the later steps use the normal threshold.
	sqth *= 2.f;
	xlabel(outfeats, emap, val, reginfos, origin);
	System.gc();
	interlabel(outfeats, reginfos, origin, FG_connect);
	sqth /= 2.f;
	merge(Sth, FG_connect);
	eliminate(Sth/2, sqth*4.f);
	if (emap != null) labeledge(outfeats);
	eliminate(Sth, 1.e10f);
	if (ref != null){
	  System.err.println("Motion split ... ");
	  labelflow(outfeats, ref, Rth, Sth);
	}
	// Unless keep_new is set, regions still flagged NEW_REG with ids at or above start are dropped
	// before masks are built, so the result holds regions linked to earlier ones.
	if (!keep_new) eliminatenew();
	genmask(origin);
	if (emap != null) edge_merge(emap, origin);
    }

    /**
     * Returns the first id not used by this segmentation, after labelling and after the refine
     * methods.
     */
    public int nextID()
    {
	return available_id;
    }

    /**
     * Copies the RegionInfo references into an array; the objects themselves are shared with this
     * Segment, so editing them edits its regions.
     */
    public RegionInfo[] getRegions()
    {
	RegionInfo regs[] = new RegionInfo[reglist.size()];
	reglist.copyInto(regs);
	return regs;
    }

    /**
     * Smooths each region by a morphological closing and splits off the parts whose outer boundary
     * polygons are separate. The largest piece by perimeter keeps the region, and the other pieces
     * become new regions with fresh ids. N is fixed before the loop, so regions appended here are
     * not smoothed again.
     */
    public RegionInfo[] getNormalRegions()
    {
	RegionInfo regs[] = null;
	int N = reglist.size();

	// regularize shape
	for (int i = 0; i < N; i++){
	    RegionInfo regiter = (RegionInfo) reglist.elementAt(i);
	    RegionInfo regs_i[] = new RegionInfo[1];
	    regs_i[0] = regiter;
	    Rectangle bbox = new Rectangle(regiter.ul.x, regiter.ul.y, regiter.lr.x-regiter.ul.x+1, regiter.lr.y-regiter.ul.y+1);
	    // Padding the box by 3 pixels on each side gives the dilation room to spread past the
	    // region's own box before the erosion.
	    bbox.grow(3, 3);
	    boolean mask[][] = RegionInfo.getMask( regs_i, bbox );
	    mask = ImageProc.dilation(mask, 3.f);
	    mask = ImageProc.erosion(mask, 3.f);
	    Mask msk = new Mask(mask, new Point(bbox.x, bbox.y));
	    XPolygon[] pgn = msk.getOutBoundary();
	    XPolygon poly = null;

	    // The region takes the closed mask and its corner from Mask, and lr is recomputed from the
	    // mask size so box and mask stay consistent.
	    regiter.mask = msk.getMask();
	    regiter.ul = msk.getUL();
	    regiter.lr.x = regiter.ul.x+regiter.mask[0].length-1;
	    regiter.lr.y = regiter.ul.y+regiter.mask.length-1;

	    // Several outer boundaries mean the closed mask has separate pieces; pieces are ranked by
	    // the perimeter of their polygons, not by pixel count.
	    if (pgn.length > 1){
		// select the largest polygon
		float mxlen = 0.f;
		int mxind = 0;
		for (int j = 0; j < pgn.length; j++){
		    float len = ImageProc.perimeter(pgn[j]);
		    if (len > mxlen){
			mxlen = len;
			mxind = j;
		    }
		}
		// all others become new regions
		for (int j = 0; j < pgn.length; j++){
		    if (j == mxind) continue;
		    // A split-off piece takes the parent's feature vector and tag but starts with a new id
		    // from available_id; only pixels both inside the polygon and set in the closed mask
		    // are kept.
		    RegionInfo newreg = new RegionInfo(available_id++, regiter.feat1, 0, 0);
		    newreg.tag = regiter.tag;
		    reglist.addElement(newreg);
		    Rectangle box = pgn[j].getBBox();
		    newreg.mask = new boolean[box.height][box.width];
		    newreg.ul = new Point(box.x, box.y);
		    newreg.lr = new Point(box.x+box.width-1, box.y+box.height-1);
		    for (int y = newreg.ul.y, a = 0; y <= newreg.lr.y; y++, a++)
			for (int x = newreg.ul.x, b = 0; x <= newreg.lr.x; x++, b++)
			    if (pgn[j].contains(x, y) && regiter.mask[y-regiter.ul.y][x-regiter.ul.x])
				newreg.mask[a][b] = true;
		    newreg.count();
		}
		{
		    // The kept piece is cut to its polygon's box, so pixels of the split-off pieces leave
		    // the original region.
		    Rectangle box = pgn[mxind].getBBox();
		    boolean submask[][] = new boolean[box.height][box.width];
		    for (int y = box.y, a = 0; a < box.height; y++, a++)
			for (int x = box.x, b = 0; b < box.width; x++, b++)
			    if (pgn[mxind].contains(x, y) && regiter.mask[y-regiter.ul.y][x-regiter.ul.x])
				submask[a][b] = true;
		    regiter.mask = submask;
		    regiter.ul = new Point(box.x, box.y);
		    regiter.lr = new Point(box.x+box.width-1, box.y+box.height-1);
		    regiter.count();
		} 

	    }else{
		regiter.count();
	    }
	} // end of regularize shape

	regs = getRegions();
	return regs;
    }

    /**
     * Raster-scan labelling in which a pixel joins its upper or left neighbour when their feature
     * distance is at most fdist. Label equivalences found on the way are kept in myparent and
     * resolved after the scan. feat1 and varfeat1 are used as running sums of features and squared
     * features until the final division.
     */
    private void intralabel(float outfeats[][][], EdgeMap emap, boolean valid[][])
    {
	int new_lab;
	// Fixed join threshold for PubFunc.abs_dist between adjacent pixels; the th passed to the
	// constructor does not affect this step.
	double fdist = 3.f;
	
	// Entry k belongs to the region at index k (label minus start) and is -1 for a root, otherwise
	// the index of the root it joins.
	IntVector myparent = new IntVector(500, 1000); // parent region list
	float pixel[];

	for (int x = 0; x < row; x++){
	    for (int z = 0; z < col; z++){
		if (valid != null && !valid[x][z]){
		    lab[x][z] = -3;
		    continue;
		}
		if (emap != null && emap.map[x][z] != 0){
		    lab[x][z] = -1;
		    continue;
		}
		
		pixel = outfeats[x][z];
		// Here x is the row and z the column, so ul.x and lr.x hold columns and ul.y and lr.y hold
		// rows. The first row has no upper neighbour, so a pixel either extends the region on its
		// left or seeds a new one.
		if (x == 0) {
		    if (!(z == 0) && lab[x][z-1] >= 0) {
			if (PubFunc.abs_dist(pixel, outfeats[x][z-1]) <= fdist){
			    lab[x][z] = lab[x][z-1];
			    RegionInfo reg = (RegionInfo) reglist.elementAt( lab[x][z]-start );
			    if (reg.lr.x < z) reg.lr.x = z;
			    PubFunc.add(reg.feat1, pixel); //diag
			    float fso[]=  PubFunc.multiply(pixel, pixel);
			    PubFunc.add(reg.varfeat1, fso); //diag
			    reg.pixelnum++;//add
			    continue;
			}
		    }
		    lab[x][z] = tag;
		    RegionInfo r = new RegionInfo(tag, pixel, z, x);
		    r.tag = NEW_REG;
		    tag++;
		    reglist.addElement(r);
		    myparent.add( -1 );
		}
		else {
		    // A neighbour that is missing, invalid or an edge pixel gets 1e20, which always
		    // exceeds fdist and so never wins.
		    float distance[] = new float[2];
		    distance[1] = 1.e20f;
		    distance[0] = 1.e20f;

		    if (lab[x-1][z] >= 0) 
			distance[0] = PubFunc.abs_dist(pixel, outfeats[x-1][z]);
		    if (!(z == 0) && lab[x][z-1] >= 0)
			distance[1] = PubFunc.abs_dist(pixel, outfeats[x][z-1]);
		    {
			int min;
			min = 0;
			
			// On equal distances the upper neighbour wins, because min switches to the left
			// neighbour only when its distance is strictly smaller.
			if (distance[1] < distance[0]) min = 1;
			if (distance[min] > fdist){
			    lab[x][z] = tag;
			    RegionInfo r = new RegionInfo(tag, pixel, z, x);
			    r.tag = NEW_REG;
			    tag++;
			    reglist.addElement(r);
			    if (tag % 100 == 0) System.err.print(tag+"\r");
			    myparent.add(-1); 
			}else{
			    RegionInfo reg = null;
			    // When both neighbours are close, the pixel takes the upper label and the two
			    // regions are recorded as equivalent. Each branch below attaches the
			    // larger-indexed root under the smaller one, so a child's index always exceeds its
			    // root's; this is why the re-pointing loops start just past the old root.
			    if ((distance[0] <= fdist && distance[1] <= fdist)){
				int ra;
				lab[x][z] = lab[x-1][z]; //up and up
				ra = lab[x][z] - start;
				reg = (RegionInfo) reglist.elementAt( ra ); // old region

				if (reg.lr.y < x) reg.lr.y = x;
				int rb = lab[x][z-1] - start; // left region
				// Unifies the groups of ra and rb; nothing changes when they already share a root.
				if (ra != rb) {
				    // make ra the larger index
				    if (ra < rb){
					ra = rb;
					rb = lab[x][z] - start;
				    }
				    if (myparent.v[ra] == -1){
					if (myparent.v[rb] == -1) myparent.v[ra] = rb;
					else myparent.v[ra] = myparent.v[rb];
					for (int i = ra + 1; i < myparent.number(); i++) // & child 
					    if (myparent.v[i] == ra) myparent.v[i] = myparent.v[ra];
				    }
				    else if ((myparent.v[ra] != rb) && (myparent.v[ra] != myparent.v[rb])) {
					if (myparent.v[rb] == -1){
					    if (myparent.v[ra] < rb){
						for (int i = rb+1; i < myparent.number(); i++) // & child 
						if (myparent.v[i] == rb) myparent.v[i] = myparent.v[ra];
						myparent.v[rb] = myparent.v[ra];
					    }
					    else {
						myparent.v[myparent.v[ra]] = rb; // & parent
						for (int i = myparent.v[ra]+1; i < myparent.number(); i++) // & child  			
						    if (i != ra && myparent.v[i] == myparent.v[ra]) myparent.v[i] = rb;
						myparent.v[ra] = rb;
					    }
					}
					else if (myparent.v[ra] < myparent.v[rb]) {
					    for (int i = myparent.v[rb]+1; i < myparent.number(); i++) // & child  
						if (i != rb && myparent.v[i] == myparent.v[rb]) myparent.v[i] = myparent.v[ra];
					    myparent.v[myparent.v[rb]] = myparent.v[ra]; // & ancestor
					    myparent.v[rb] = myparent.v[ra];
					}
					else {
					    myparent.v[myparent.v[ra]] = myparent.v[rb]; 
					    for (int i = myparent.v[ra]+1; i < myparent.number(); i++) // & child 
						if (i != ra && myparent.v[i] == myparent.v[ra]) myparent.v[i] = myparent.v[rb];
					    myparent.v[ra] = myparent.v[rb]; // ancestor
					}
				    }	
				}
			    }
			    else if (min == 0){ // only up
				lab[x][z] = lab[x-1][z]; 
				new_lab = lab[x][z] - start;
				reg = (RegionInfo) reglist.elementAt( new_lab );
				if (reg.lr.y < x) reg.lr.y = x;
			    }
			    else if (min == 1){
				lab[x][z] = lab[x][z-1]; 
				new_lab = lab[x][z] - start;
				reg = (RegionInfo) reglist.elementAt( new_lab );
				if (reg.lr.x < z) reg.lr.x = z;
			    }
			    reg.pixelnum++;
			    PubFunc.add(reg.feat1, pixel); //diag
			    float fso[]=  PubFunc.multiply(pixel, pixel); 
			    PubFunc.add(reg.varfeat1, fso); //diag
			}
		    } 
		}
	    }
	}
	
	// Rewrites each labelled pixel to its root's label; this needs myparent to point straight at
	// roots, which the union branches maintain.
	for (int i=0; i < row; i++){
	    for (int j=0; j < col; j++){
		if (lab[i][j] < 0) continue;
		if ( myparent.v[ lab[i][j]-start ] != -1) lab[i][j] = myparent.v[ lab[i][j]-start ] + start;
	    }
	}
	
	// buildconnect runs here, while reglist index still equals label minus start and before child
	// regions are removed; the links it makes are between roots, because lab now holds root labels
	// only.
	available_id = tag;

	// construct the region connection information
	buildconnect();

	// Adds each child's sums, pixel count and box into its root, then leaves a null slot so the
	// indices stay valid until the whole table is processed.
	for (int i = 0; i < myparent.number(); i++){
	    if (myparent.v[i] != -1){
		RegionInfo reg = (RegionInfo) reglist.elementAt(i);
		RegionInfo parent = (RegionInfo) reglist.elementAt(myparent.v[i]);
		PubFunc.add(parent.feat1, reg.feat1); //diag
		PubFunc.add(parent.varfeat1, reg.varfeat1);
		parent.pixelnum += reg.pixelnum;
		if (parent.lr.x < reg.lr.x) parent.lr.x = reg.lr.x;
		if (parent.lr.y < reg.lr.y) parent.lr.y = reg.lr.y;
		if (parent.ul.x > reg.ul.x) parent.ul.x = reg.ul.x;
		if (parent.ul.y > reg.ul.y) parent.ul.y = reg.ul.y;
		
		reglist.setElementAt( null, i );
	    }
	}
	int i = 0;
	// Drops the null slots and turns the sums into averages: feat1 becomes the mean feature and
	// varfeat1 the mean of the PubFunc.multiply products.
	while (i < reglist.size()){
	    Object obj = reglist.elementAt(i);
	    if (obj == null){
		reglist.removeElementAt(i);
		i--;
	    }
	    else {
		RegionInfo isl = (RegionInfo) obj;
		PubFunc.divide(isl.feat1, isl.pixelnum);
		PubFunc.divide(isl.varfeat1, isl.pixelnum);
	    }
	    i++;
	}

    }

    /**
     * Same scan and equivalence scheme as intralabel, but the only join condition is that the
     * neighbour is valid. Only pixel counts and boxes are kept; no adjacency links are built.
     */
    private void blabel(boolean valid[][])
	// 4-connection binary connected component labeling
    {
	int new_lab;
	
	IntVector myparent = new IntVector(500, 1000); // parent region list

	for (int x = 0; x < row; x++){
	    for (int z = 0; z < col; z++){
		if (!valid[x][z]){
		    lab[x][z] = -3;
		    continue;
		}
		
		if (x == 0) {
		    if (!(z == 0) && lab[x][z-1] >= 0) {
			lab[x][z] = lab[x][z-1];
			RegionInfo reg = (RegionInfo) reglist.elementAt( lab[x][z]-start );
			if (reg.lr.x < z) reg.lr.x = z;
			reg.pixelnum++;//add
			continue;
		    }
		    lab[x][z] = tag;
		    RegionInfo r = new RegionInfo(tag, null, z, x);
		    r.tag = NEW_REG;
		    tag++;
		    reglist.addElement(r);
		    myparent.add( -1 );
		}
		else {
		    boolean strength[] = new boolean[2];
		    if (lab[x-1][z] >= 0) 
			strength[0] = true;
		    if (!(z == 0) && lab[x][z-1] >= 0)
			strength[1] = true;
		    if (strength[0] == false && strength[1] == false){
			lab[x][z] = tag;
			RegionInfo r = new RegionInfo(tag, null, z, x);
			r.tag = NEW_REG;
			tag++;
			reglist.addElement(r);
			myparent.add(-1); 
		    }else{
			RegionInfo reg = null;
			if ((strength[0] && strength[1])){
			    int ra;
			    lab[x][z] = lab[x-1][z]; //up and up
			    ra = lab[x][z] - start;
			    reg = (RegionInfo) reglist.elementAt( ra ); // old region
			    
			    if (reg.lr.y < x) reg.lr.y = x;
			    int rb = lab[x][z-1] - start; // left region
			    if (ra != rb) {
				// make ra the larger index
				if (ra < rb){
				    ra = rb;
				    rb = lab[x][z] - start;
				}
				if (myparent.v[ra] == -1){
				    if (myparent.v[rb] == -1) myparent.v[ra] = rb;
				    else myparent.v[ra] = myparent.v[rb];
				    for (int i = ra + 1; i < myparent.number(); i++) // & child 
					if (myparent.v[i] == ra) myparent.v[i] = myparent.v[ra];
				}
				else if ((myparent.v[ra] != rb) && (myparent.v[ra] != myparent.v[rb])) {
				    if (myparent.v[rb] == -1){
					if (myparent.v[ra] < rb){
					    for (int i = rb+1; i < myparent.number(); i++) // & child 
						if (myparent.v[i] == rb) myparent.v[i] = myparent.v[ra];
					    myparent.v[rb] = myparent.v[ra];
					}
					else {
					    myparent.v[myparent.v[ra]] = rb; // & parent
					    for (int i = myparent.v[ra]+1; i < myparent.number(); i++) // & child  			
						if (i != ra && myparent.v[i] == myparent.v[ra]) myparent.v[i] = rb;
					    myparent.v[ra] = rb;
					}
				    }
				    else if (myparent.v[ra] < myparent.v[rb]) {
					for (int i = myparent.v[rb]+1; i < myparent.number(); i++) // & child  
					    if (i != rb && myparent.v[i] == myparent.v[rb]) myparent.v[i] = myparent.v[ra];
					myparent.v[myparent.v[rb]] = myparent.v[ra]; // & ancestor
					myparent.v[rb] = myparent.v[ra];
				    }
				    else {
					myparent.v[myparent.v[ra]] = myparent.v[rb]; 
					for (int i = myparent.v[ra]+1; i < myparent.number(); i++) // & child 
					    if (i != ra && myparent.v[i] == myparent.v[ra]) myparent.v[i] = myparent.v[rb];
					myparent.v[ra] = myparent.v[rb];
				    }
				}	
			    }
			}
			else if (strength[0]){ // only up
			    lab[x][z] = lab[x-1][z]; 
			    new_lab = lab[x][z] - start;
			    reg = (RegionInfo) reglist.elementAt( new_lab );
			    if (reg.lr.y < x) reg.lr.y = x;
			}
			else if (strength[1]){
			    lab[x][z] = lab[x][z-1]; 
			    new_lab = lab[x][z] - start;
			    reg = (RegionInfo) reglist.elementAt( new_lab );
			    if (reg.lr.x < z) reg.lr.x = z;
			}
			reg.pixelnum++;
		    }
		}
	    }
	}

	for (int i=0; i < row; i++){
	    for (int j=0; j < col; j++){
		if (lab[i][j] < 0) continue;
		if ( myparent.v[ lab[i][j]-start ] != -1) lab[i][j] = myparent.v[ lab[i][j]-start ] + start;
	    }
	}
	available_id = tag;
	for (int i = 0; i < myparent.number(); i++){
	    if (myparent.v[i] != -1){
		RegionInfo reg = (RegionInfo) reglist.elementAt(i);
		RegionInfo parent = (RegionInfo) reglist.elementAt(myparent.v[i]);
		parent.pixelnum += reg.pixelnum;
		if (parent.lr.x < reg.lr.x) parent.lr.x = reg.lr.x;
		if (parent.lr.y < reg.lr.y) parent.lr.y = reg.lr.y;
		if (parent.ul.x > reg.ul.x) parent.ul.x = reg.ul.x;
		if (parent.ul.y > reg.ul.y) parent.ul.y = reg.ul.y;
		reglist.setElementAt( null, i );
	    }
	}
	for (int i = 0; i < reglist.size(); i++){
	    Object obj = reglist.elementAt(i);
	    if (obj == null){
		reglist.removeElementAt(i);
		i--;
	    }
	}
    }


    /**
     * Like intralabel, but a new region is flagged TRK_REG when an earlier region covers the pixel
     * in image coordinates and matches it in colour. Two regions are unified only when both or
     * neither carry that flag, so tracked and untracked areas stay apart.
     */
    private void xlabel(float outfeats[][][], EdgeMap emap, boolean valid[][], RegionInfo mem_reg[], Point origin)
    {
	int new_lab;
	double fdist = 3.f;
	
	IntVector myparent = new IntVector(500, 500); // parent region list
	float pixel[];

	for (int x = 0; x < row; x++){
	    for (int z = 0; z < col; z++){
		if (valid != null && !valid[x][z]){
		    lab[x][z] = -3;
		    continue;
		}
		if (emap != null && emap.map[x][z] != 0){
		    lab[x][z] = -1;
		    continue;
		}
		
		pixel = outfeats[x][z]; //color
		if (x == 0) {
		    if (!(z == 0) && lab[x][z-1] >= 0) {
			if (PubFunc.abs_dist(pixel, outfeats[x][z-1]) <= fdist){
			    lab[x][z] = lab[x][z-1];
			    RegionInfo reg = (RegionInfo) reglist.elementAt( lab[x][z]-start );
			    if (reg.lr.x < z) reg.lr.x = z;
			    PubFunc.add(reg.feat1, pixel); //diag
			    float fso[]=  PubFunc.multiply(pixel, pixel);
			    PubFunc.add(reg.varfeat1, fso); //diag
			    reg.pixelnum++;//add
			    continue;
			}
		    }
		    // The first earlier region that covers the pixel and lies within the (doubled) colour
		    // threshold sets the flag; the loop stops at the first match instead of looking for
		    // the closest.
		    float min_dist = sqth+1; int reg_ind = -1; //new region 
		    int _x = z + origin.x, _y = x + origin.y;
		    for (int i = 0; i < mem_reg.length; i++){
			if (mem_reg[i].imgxy(_x, _y) && PubFunc.sqdist(pixel, mem_reg[i].feat1, clrw) < min_dist){ 
			    reg_ind = i;
			    break;  // only one matched
			}
		    }
		    
		    lab[x][z] = tag;
		    RegionInfo r = new RegionInfo(tag, pixel, z, x);
		    r.tag = NEW_REG;
		    if (reg_ind != -1) r.tag |= TRK_REG;
		    tag++;
		    reglist.addElement(r);
		    myparent.add( -1 );
		}
		else {
		    float distance[] = new float[2];
		    distance[1] = 1.e20f;
		    distance[0] = 1.e20f;
		    if (lab[x-1][z] >= 0)  /* up*/
			distance[0] = PubFunc.abs_dist(pixel, outfeats[x-1][z]);
		    if (!(z == 0) && lab[x][z-1] >= 0) /* left */
			distance[1] = PubFunc.abs_dist(pixel, outfeats[x][z-1]);

		    // The pixel joins the closer of its two neighbours, and when both are within fdist the
		    // farther one becomes the merge candidate rl.
		    int min = 0;
		    if (distance[1] < distance[0]) min = 1;
		    if (distance[min] > fdist){ 
			float min_dist = sqth+1;
			int reg_ind = -1;
			int _x = z + origin.x, _y = x + origin.y;
			for (int i = 0; i < mem_reg.length; i++){
			    if (mem_reg[i].imgxy(_x, _y) && PubFunc.sqdist(pixel, mem_reg[i].feat1, clrw) < min_dist){
				reg_ind = i;
				break;
			    }
			}
			lab[x][z] = tag;
			RegionInfo r = new RegionInfo(tag, pixel, z, x);
			r.tag = NEW_REG;
			if (reg_ind != -1) r.tag |= TRK_REG;
			tag++;
			reglist.addElement(r);
			if (tag % 100 == 0) System.err.print(tag+"\r");
			myparent.add(-1); 
		    }else{  
			RegionInfo reg = null;
			if ((distance[0] <= fdist && distance[1] <= fdist)){ 
			    int rl;
			    if (min == 0) {
				lab[x][z] = lab[x-1][z]; //up
				rl = lab[x][z-1] - start; //left	
			    }else{
				lab[x][z] = lab[x][z-1]; //left	
				rl = lab[x-1][z] - start; //up	
			    }

			    int lr = lab[x][z] - start; // label region
			    reg = (RegionInfo) reglist.elementAt( lr ); // old region
			    if (reg.lr.y < x) reg.lr.y = x;
			    if (reg.lr.x < z) reg.lr.x = z;

			    //check tracking info
			    RegionInfo reg_r = (RegionInfo) reglist.elementAt( rl ); // old region
			    // Unions are skipped when exactly one of the two regions is tracked; the pixel
			    // still joins the closer region, and the two stay separate regions.
			    if (lr != rl && ((reg.tag & TRK_REG) == 0 && (reg_r.tag & TRK_REG) == 0 || 
				      (reg.tag & TRK_REG) != 0 && (reg_r.tag & TRK_REG) != 0 )) {
				// make lr the larger index
				if (lr < rl){
				    lr = rl;
				    rl = lab[x][z] - start;
				}
				if (myparent.v[lr] == -1){
				    if (myparent.v[rl] == -1) myparent.v[lr] = rl;
				    else myparent.v[lr] = myparent.v[rl];
				    for (int i = lr + 1; i < myparent.number(); i++) // & child 
					if (myparent.v[i] == lr) myparent.v[i] = myparent.v[lr];
				}
				else if ((myparent.v[lr] != rl) && (myparent.v[lr] != myparent.v[rl])) {
				    if (myparent.v[rl] == -1){
					if (myparent.v[lr] < rl){
					    for (int i = rl+1; i < myparent.number(); i++) // & child 
						if (myparent.v[i] == rl) myparent.v[i] = myparent.v[lr];
					    myparent.v[rl] = myparent.v[lr];
					}
					else {
					    myparent.v[myparent.v[lr]] = rl; // & parent
					    for (int i = myparent.v[lr]+1; i < myparent.number(); i++) // & child  			
						if (i != lr && myparent.v[i] == myparent.v[lr]) myparent.v[i] = rl;
					    myparent.v[lr] = rl;
					}
				    }
				    else if (myparent.v[lr] < myparent.v[rl]) {
					for (int i = myparent.v[rl]+1; i < myparent.number(); i++) // & child  
					    if (i != rl && myparent.v[i] == myparent.v[rl]) myparent.v[i] = myparent.v[lr];
					myparent.v[myparent.v[rl]] = myparent.v[lr]; // & ancestor
					myparent.v[rl] = myparent.v[lr];
				    }
				    else {
					myparent.v[myparent.v[lr]] = myparent.v[rl]; 
					for (int i = myparent.v[lr]+1; i < myparent.number(); i++) // & child 
					    if (i != lr && myparent.v[i] == myparent.v[lr]) myparent.v[i] = myparent.v[rl];
					myparent.v[lr] = myparent.v[rl];
				    }
				}	
			    }
			}
			else if (min == 0){ /* ONLY ABOVE reg within range*/
			    lab[x][z] = lab[x-1][z]; 
			    new_lab = lab[x][z] - start;
			    reg = (RegionInfo) reglist.elementAt( new_lab );
			    if (reg.lr.y < x) reg.lr.y = x;
			}
			else if (min == 1){
			    lab[x][z] = lab[x][z-1]; 
			    new_lab = lab[x][z] - start;
			    reg = (RegionInfo) reglist.elementAt( new_lab );
			    if (reg.lr.x < z) reg.lr.x = z;
			}
			reg.pixelnum++;
			PubFunc.add(reg.feat1, pixel); //diag
			float fso[]=  PubFunc.multiply(pixel, pixel); 
			PubFunc.add(reg.varfeat1, fso); //diag
		    }
		}
	    }
	}
	
	// The rest of xlabel resolves labels, builds links, folds children into roots and averages
	// exactly as intralabel does.
	for (int i=0; i < row; i++){
	    for (int j=0; j < col; j++){
		if (lab[i][j] < 0) continue;
		if ( myparent.v[ lab[i][j]-start ] != -1) lab[i][j] = myparent.v[ lab[i][j]-start ] + start;
	    }
	}
	
	available_id = tag;

	// construct the region connection information
	buildconnect();

	for (int i = 0; i < myparent.number(); i++){
	    if (myparent.v[i] != -1){ 
		RegionInfo reg = (RegionInfo) reglist.elementAt(i);
		RegionInfo parent = (RegionInfo) reglist.elementAt(myparent.v[i]);
		PubFunc.add(parent.feat1, reg.feat1); //diag
		PubFunc.add(parent.varfeat1, reg.varfeat1);
		parent.pixelnum += reg.pixelnum;
		if (parent.lr.x < reg.lr.x) parent.lr.x = reg.lr.x;
		if (parent.lr.y < reg.lr.y) parent.lr.y = reg.lr.y;
		if (parent.ul.x > reg.ul.x) parent.ul.x = reg.ul.x;
		if (parent.ul.y > reg.ul.y) parent.ul.y = reg.ul.y;
		
		reglist.setElementAt( null, i );
	    }
	}
	int i = 0;
	while (i < reglist.size()){
	    Object obj = reglist.elementAt(i);
	    if (obj == null){
		reglist.removeElementAt(i);
		i--;
	    }
	    else {
		RegionInfo isl = (RegionInfo) obj;
		PubFunc.divide(isl.feat1, isl.pixelnum);
		PubFunc.divide(isl.varfeat1, isl.pixelnum);
	    }
	    i++;
	}

    }

    /**
     * Links each region to those touching it; checking only the pixel below and the pixel to the
     * right still visits every 4-adjacent pair once. lab values minus start must be valid reglist
     * indices when this runs.
     */
    private void buildconnect()
    {
	int  i, j, x, y;
	for (x = 0; x < row; x++){
	    for (y = 0; y < col; y++){
		i = lab[x][y] - start;
		if (i < 0) continue;
		RegionInfo reg_i = (RegionInfo) reglist.elementAt(i);
		if (x < row - 1 && (j = (lab[x+1][y]-start)) >= 0 && j != i) 
		    reg_i.connect( (RegionInfo) reglist.elementAt(j) );
		if (y < col - 1 && (j = (lab[x][y+1]-start)) >= 0 && j != i)
		    reg_i.connect( (RegionInfo) reglist.elementAt(j) );
	    }
	}
    }

    /**
     * Repeats passes until a pass merges nothing. For each region, localMinimum walks to a
     * mutually close pair, and that pair is fused into the beg object.
     */
    private void merge(int Sth, boolean connect_tagged)
    {
	int cont_tag = 0; // continue check, 0 - continue, 1 - finished 
	while (cont_tag == 0){
	    cont_tag = 1; // suppose the merging is finished
	    for (int ind = 0; ind < reglist.size(); ind++){
		RegionInfo beg = (RegionInfo) reglist.elementAt(ind);
		RegionInfo localmin[] = localMinimum(beg, sqth, clrw, connect_tagged);
		if (localmin[1] != null){
		    beg = localmin[0];
		    RegionInfo min = localmin[1];
		    int new_lab;
		    // With equal tags, a region more than four times the other's size keeps its id;
		    // otherwise the smaller id wins. For 100 and 500 pixels, 500 > 400, so min's id
		    // survives. With different tags the smaller id wins, and beg takes min's tag when that
		    // id is min's.
		    if (beg.tag == min.tag){
			if (beg.pixelnum > min.pixelnum*4) new_lab = beg.id;
			else if (min.pixelnum > beg.pixelnum*4) new_lab = min.id;
			else if (min.id < beg.id) new_lab = min.id;
			else new_lab = beg.id;
		    }
		    else if (min.id < beg.id){
			new_lab = min.id; 
			beg.tag = min.tag;
		    }
		    else new_lab = beg.id;

		    if (new_lab == min.id)
			for (int i = beg.ul.y; i <= beg.lr.y; i++)
			    for (int j = beg.ul.x; j <= beg.lr.x; j++){
				if (lab[i][j] == beg.id) lab[i][j] = new_lab;
			    }
		    else 
			for (int i = min.ul.y; i <= min.lr.y; i++)
			    for (int j = min.ul.x; j <= min.lr.x; j++){
				if (lab[i][j] == min.id) lab[i][j] = new_lab;
			    }
		    // Means are weighted by pixel count: feature 10 over 100 pixels and 20 over 300 pixels
		    // give (1000 + 6000) / 400 = 17.5.
		    int all = beg.pixelnum + min.pixelnum;
		    for (int i = 0; i < beg.feat1.length; i++){
			beg.feat1[i] = (beg.feat1[i]*beg.pixelnum + min.feat1[i]*min.pixelnum)/all;
			beg.varfeat1[i] = (beg.varfeat1[i]*beg.pixelnum + min.varfeat1[i]*min.pixelnum)/all;
		    }
		    beg.pixelnum = all;
		    if (beg.lr.x < min.lr.x) beg.lr.x = min.lr.x;
		    if (beg.lr.y < min.lr.y) beg.lr.y = min.lr.y;
		    if (beg.ul.x > min.ul.x) beg.ul.x = min.ul.x;
		    if (beg.ul.y > min.ul.y) beg.ul.y = min.ul.y;   
		    beg.connect( min.con_regs );
		    min.disconnect();
		    reglist.removeElement(min);
		    cont_tag = 0; 
		    // The surviving object is beg in all cases, but it takes whichever id the rule above
		    // kept, which matches the label now written in lab.
		    beg.id = new_lab;
		}
	    }
	}
    }

    /**
     * Writes a PPM of frame size row by col. offset is subtracted from the region boxes, which
     * genmask put in image coordinates, so it should match the origin used there.
     */
    public void savePPM(String filename, Point offset) throws IOException {
      int no_of_reg = reglist.size();
      Color[] clrs = new Color[no_of_reg];
      for (int i = 0; i < no_of_reg; i++){
	RegionInfo reginfo = (RegionInfo) reglist.elementAt(i);
	// Seeding the generator with the region id gives a region the same colour in every call and in
	// every frame where it keeps its id.
	Random rnd = new Random(reginfo.id);
	clrs[i] = new Color( rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat() );
      }
      int rgb[] = new int[row*col];
      for (int i = 0; i < no_of_reg; i++){
	RegionInfo reginfo = (RegionInfo) reglist.elementAt(i);
	int clr = clrs[i].getRGB();
	for (int y = reginfo.ul.y; y <= reginfo.lr.y; y++)
	  for (int x = reginfo.ul.x; x <= reginfo.lr.x; x++)
	    if (reginfo.mask[y-reginfo.ul.y][x-reginfo.ul.x])
	      rgb[(y-offset.y)*col+x-offset.x] = clr;
      }
      try (FileOutputStream fos = new FileOutputStream(filename)) {
	ImageIO.savePPM(fos, rgb, col, row);
      }
    }      

    /**
     * Writes a PPM of the given size with regions painted at their image coordinates, for use when
     * the boxes already fit that frame.
     */
    public void savePPM0(String filename, Dimension size) throws IOException {
      int no_of_reg = reglist.size();
      Color[] clrs = new Color[no_of_reg];
      for (int i = 0; i < no_of_reg; i++){
	RegionInfo reginfo = (RegionInfo) reglist.elementAt(i);
	Random rnd = new Random(reginfo.id);
	clrs[i] = new Color( rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat() );
      }
      int rgb[] = new int[size.width*size.height];
      // Painting from the last region to the first lets earlier regions cover later ones where
      // their masks overlap.
      for (int i = no_of_reg-1; i >= 0; i--){
	RegionInfo reginfo = (RegionInfo) reglist.elementAt(i);
	int clr = clrs[i].getRGB();
	for (int y = reginfo.ul.y; y <= reginfo.lr.y; y++)
	  for (int x = reginfo.ul.x; x <= reginfo.lr.x; x++)
	    if (reginfo.mask[y-reginfo.ul.y][x-reginfo.ul.x])
	      rgb[y*size.width+x] = clr;
      }
      try (FileOutputStream fos = new FileOutputStream(filename)) {
	ImageIO.savePPM(fos, rgb, size.width, size.height);
      }
    }

    /**
     * Gives each edge pixel (label -1) the label of its 4-neighbour with the smallest weighted
     * feature distance, and links the grown region to the regions at its other three neighbours.
     * Passes repeat while some edge pixels remain and their count keeps falling.
     */
    private void labeledge(float outfeats[][][])
    {
	// Regions are looked up by id because after merging, a list index no longer equals label minus
	// start.
	Hashtable reg_tab = new Hashtable(reglist.size());
	Enumeration en = reglist.elements();
	while (en.hasMoreElements()){
	    RegionInfo reg = (RegionInfo) en.nextElement();
	    reg_tab.put(new Integer(reg.id), reg);
	}

	// These starting values make the loop run at least once, since 10000000 is below 10000001; a
	// pass that labels nothing ends the loop and the rest are reported.
	int unl_pixel = 10000000;
	int unl_pixelnum = unl_pixel + 1; 

	while (unl_pixel > 0 && unl_pixel < unl_pixelnum){
	    unl_pixelnum = unl_pixel;
	    unl_pixel = 0; 
	    for (int i = 0; i < row; ++i){
		for (int j = 0; j < col; ++j){
		    
		    if (lab[i][j] == -1){
			float pixel[] = outfeats[i][j];  
			float dist_min = 1.e20f;
			// label holds the row and column offset of the chosen neighbour, with (0, 0) meaning
			// none. connect holds the offsets of the other three neighbours, used afterwards to
			// link adjacent regions.
			int label[] = new int[2];
			int connect[][] = new int[3][2];
			label[0] = 0; label[1] = 0; 

			if (i > 0 && lab[i-1][j] >= 0){ 
			    float distance = PubFunc.sqdist(pixel, outfeats[i-1][j], clrw);
			    if (distance < dist_min){
				dist_min = distance;
				label[0] = -1; label[1] = 0;  
				connect[0][0] = 1; connect[0][1] = 0;
				connect[1][0] = 0; connect[1][1] = 1;
				connect[2][0] = 0; connect[2][1] = -1;
			    }
			}

			if (i < row - 1  && lab[i+1][j] >= 0){ 
			    float distance = PubFunc.sqdist(pixel, outfeats[i+1][j], clrw);
			    if (distance < dist_min){
				dist_min = distance;
				label[0] = 1; label[1] = 0;  
				connect[0][0] = -1; connect[0][1] = 0;
				connect[1][0] = 0; connect[1][1] = 1;
				connect[2][0] = 0; connect[2][1] = -1;
			    }
			}
			
			if (j > 0 && lab[i][j-1] >= 0){ 
			    float distance = PubFunc.sqdist(pixel, outfeats[i][j-1], clrw);
			    if (distance < dist_min){
				dist_min = distance;
				label[0] = 0; label[1] = -1;  
				connect[0][0] = 1; connect[0][1] = 0;
				connect[1][0] = -1; connect[1][1] = 0;
				connect[2][0] = 0; connect[2][1] = 1;
			    }
			}
			
			if (j < col - 1 && lab[i][j+1] >= 0){ 
			    float distance = PubFunc.sqdist(pixel, outfeats[i][j+1], clrw);
			    if (distance < dist_min){
				dist_min = distance;
				label[0] = 0; label[1] = 1;
				connect[0][0] = 1; connect[0][1] = 0;
				connect[1][0] = -1; connect[1][1] = 0;
				connect[2][0] = 0; connect[2][1] = -1;
			    }
			}
			
			// Labels are written in place, so a pixel labelled earlier in a pass can already pass
			// its label to later pixels in the same pass; a pixel with no labelled neighbour waits
			// for a later pass.
			if (label[0] != 0 || label[1] != 0){     
			    lab[i][j] = lab[i+label[0]][j+label[1]];
			    RegionInfo reg = (RegionInfo) reg_tab.get(new Integer(lab[i][j]));  
			    if (reg == null) System.err.println("Null: "+ lab[i][j]);
			    if (reg.lr.x < j) reg.lr.x = j;
			    if (reg.lr.y < i) reg.lr.y = i;
			    if (reg.ul.x > j) reg.ul.x = j;
			    if (reg.ul.y > i) reg.ul.y = i;
			    
			    boolean duplicate;
			    // Offsets falling outside the window point back at the pixel itself, whose own
			    // label is skipped below.
			    for (int l = 0; l < 3; l++)
				if (i+connect[l][0] < 0 || i+connect[l][0] >= row || j+connect[l][1] < 0 || j+connect[l][1] >= col)
				    connect[l][0] = connect[l][1] = 0;
			    for (int l = 0; l < 3; l++){
				if (lab[i][j] != lab[i+connect[l][0]][j+connect[l][1]] && lab[i+connect[l][0]][j+connect[l][1]] >= 0){
				    duplicate = false;
				    for (int h = l-1; h >= 0; h--)
					if (lab[i+connect[h][0]][j+connect[h][1]] == lab[i+connect[l][0]][j+connect[l][1]]){
					    duplicate = true; break;
					}
				    if (duplicate == false){ 
					RegionInfo reg_h = (RegionInfo) reg_tab.get(new Integer(lab[i+connect[l][0]][j+connect[l][1]]));
					if (reg_h == null) System.err.println("Null: "+ lab[i+connect[l][0]][j+connect[l][1]]);
					reg.connect(reg_h);
				    }
				}
			    }
			}else unl_pixel++;
		    }
		}
	    }
	}
	if (unl_pixel > 0) 
	  System.err.println("Warning: there are "+unl_pixel+" edge pixels unlabeled");

    }

    /**
     * Folds each region of at most Sth pixels into its closest neighbour within Dth, restarting
     * passes until none is folded. The survivor is the nearest object, and its features are copied
     * from whichever region's id is kept rather than averaged.
     */
    private void eliminate(int Sth, float Dth)
    {
	int cont_tag = 0;  // continue check, 0 -- continue, 1 -- all finished
	while (cont_tag == 0){
	    cont_tag = 1; // suppose the merging is finished
	    for (int m = 0; m < reglist.size(); m++){
		RegionInfo isl = (RegionInfo) reglist.elementAt(m);
		if (isl.pixelnum <= Sth){
		  int marg;
		  // A NEW_REG region may join a neighbour tagged FG_REG, NEW_REG or BG_REG; any other
		  // region must share a bit with its own tag or with NEW_REG. If no such neighbour is
		  // close enough, any neighbour is tried.
		  if ((isl.tag & NEW_REG) != 0) 
		    marg = FG_REG + NEW_REG + BG_REG;
		  else
		    marg = isl.tag | NEW_REG;
		  RegionInfo nearest = nearestNeighbor(isl, Dth, clrw, marg);
		  if (nearest == null)
		    nearest = nearestNeighbor(isl, Dth, clrw);
		  if (nearest != null){
		    int new_lab;
		    // With equal tags the larger region's id is kept, and a tie keeps isl's id. With
		    // different tags the smaller id is kept, and nearest adopts isl's tag when that id is
		    // isl's.
		    if (isl.tag == nearest.tag){
		      if (nearest.pixelnum > isl.pixelnum) new_lab = nearest.id; 
		      else new_lab = isl.id;
		    }
		    else if (nearest.id < isl.id){ 
		      new_lab = nearest.id; 
		    } 
		    else{
		      new_lab = isl.id;
		      nearest.tag = isl.tag;		 
		    }
		    if (new_lab == nearest.id){
		      for (int i = isl.ul.y; i <= isl.lr.y; i++)
			for (int j = isl.ul.x; j <= isl.lr.x; j++)
			  if (lab[i][j] == isl.id) lab[i][j] = new_lab;
		    }else{
		      for (int i = nearest.ul.y; i <= nearest.lr.y; i++)
			for (int j = nearest.ul.x; j <= nearest.lr.x; j++)
			  if (lab[i][j] == nearest.id) lab[i][j] = new_lab;
		      // Taking over isl's id also means taking over its features, so the survivor
		      // describes the region whose id it now carries.
		      for (int j = 0; j < nearest.feat1.length; j++){
			nearest.feat1[j] = isl.feat1[j];
			nearest.varfeat1[j] = isl.varfeat1[j];
		      }
		    }
		    nearest.pixelnum = isl.pixelnum + nearest.pixelnum;
		    
		    
		    if (nearest.lr.x < isl.lr.x) nearest.lr.x = isl.lr.x;
		    if (nearest.lr.y < isl.lr.y) nearest.lr.y = isl.lr.y;
		    if (nearest.ul.x > isl.ul.x) nearest.ul.x = isl.ul.x;
		    if (nearest.ul.y > isl.ul.y) nearest.ul.y = isl.ul.y;
		    nearest.connect( isl.con_regs );
		    isl.disconnect();
		    reglist.removeElement(isl);
		    // isl has left the list, so m steps back to visit the element that moved into its
		    // slot.
		    m--; 
		    cont_tag = 0; 
		    nearest.id = new_lab;
		  }
		}
	    }
	}
    }
    
    /**
     * Removes regions with id at or above start that still carry NEW_REG, and resets available_id
     * to one past the highest kept id at or above start, or to start when none is kept. Regions
     * that took a lower id from an earlier region are never removed here.
     */
    private void eliminatenew()
    {
      available_id = start;
      for (int i = 0; i < reglist.size(); i++){
	RegionInfo reg = (RegionInfo) reglist.elementAt(i);
	if (reg.id >= start) {
	  if ((reg.tag & NEW_REG) == 0){
	    if (reg.id >= available_id)
	      available_id = reg.id + 1;
	  }else{
	    reg.disconnect();
	    reglist.removeElementAt(i--);
	  }
	}
      }
    }

    /**
     * Clips every region in regs to bbox, given in the same coordinates as the region boxes.
     * Regions with no pixels left inside, or whose box misses bbox, are removed from the vector.
     */
    public final static void eliminate(Vector regs, Rectangle bbox)
    {
      for (int i = 0; i < regs.size(); i++){
	RegionInfo reg = (RegionInfo) regs.elementAt(i);
	int vol = 0;
	
	if (reg.ul.x <= bbox.x+bbox.width-1 && reg.lr.x >= bbox.x &&
	    reg.ul.y <= bbox.y+bbox.height-1 && reg.lr.y >= bbox.y){
	  int ulx = reg.ul.x > bbox.x ? reg.ul.x:bbox.x;
	  int uly = reg.ul.y > bbox.y ? reg.ul.y:bbox.y;
	  int lrx = reg.lr.x < bbox.x+bbox.width-1 ? reg.lr.x : bbox.x+bbox.width-1;
	  int lry = reg.lr.y < bbox.y+bbox.height-1 ? reg.lr.y : bbox.y+bbox.height-1;
	  
	  // A region whose box lies wholly inside bbox keeps its mask, and its stored pixel count is
	  // taken as its volume.
	  if (ulx == reg.ul.x && uly == reg.ul.y && lrx == reg.lr.x && lry == reg.lr.y){
	    vol = reg.pixelnum;
	  } else {
	    boolean mask[][] = new boolean[lry-uly+1][lrx-ulx+1];
	    for (int y = uly; y <= lry; y++)
	      for (int x = ulx; x <= lrx; x++){
	        if (reg.mask[y-reg.ul.y][x-reg.ul.x]){ 
		  mask[y-uly][x-ulx] = true;
		  vol++;
	        }
	      }
	    if (vol > 0){
	      reg.mask = mask;
	      reg.pixelnum = vol;
	      reg.ul = new Point(ulx, uly);
	      reg.lr = new Point(lrx, lry);
	    }
	  }
	}
	// A vol of zero covers both a box that misses bbox and a crop with no set pixels; i steps back
	// because the element is removed.
	if (vol == 0) regs.removeElementAt(i--);
      }
    }

    /**
     * Matches each new region to an earlier region through trackback and groups new regions by the
     * earlier id they match. Within a group, earlier members are merged into the newest one, when
     * adjacent if FG_connect is set. Afterwards each group's largest surviving region takes the
     * earlier id.
     */
    private void interlabel(float outfeats[][][], RegionInfo oldreg[], Point origin, boolean FG_connect)
    {
      Hashtable parents = new Hashtable();
      for (int i = 0; i < reglist.size(); i++){
	RegionInfo region = (RegionInfo) reglist.elementAt(i);
	// A matched region adopts the earlier region's tag, which removes NEW_REG unless the earlier
	// region carried it, and so changes how later merge and eliminatenew steps treat it.
	RegionInfo oldRegion = trackback(oldreg, outfeats, region, origin);
	if (oldRegion != null){
	  region.tag = oldRegion.tag;
	  Integer lb = null;
	  Vector cv = null;
	  if (oldRegion != null){
	    lb = new Integer( oldRegion.id );
	    Object obj = parents.get(lb);
	    if (obj == null){
	      cv = new Vector();
	      cv.addElement( region );
	      parents.put(lb, cv);	
	    } else {
	      cv = (Vector) obj;
	      cv.addElement( region );
	    } 
	  }
	  if (cv == null) continue;
	  // cv is walked up to its last element, which is region itself; each absorbed member r lies
	  // earlier in reglist than region.
	  for (int j = 0; j < cv.size()-1; j++){
	    RegionInfo  r = (RegionInfo) cv.elementAt(j);
	    if (FG_connect && !r.con_regs.containsKey(region)) continue;
	    int all = region.pixelnum + r.pixelnum;
	    for (int k = 0; k < region.feat1.length; k++){
	      region.feat1[k] = (region.feat1[k]*region.pixelnum + r.feat1[k]*r.pixelnum)/all;
	      region.varfeat1[k] = (region.varfeat1[k]*region.pixelnum + r.varfeat1[k]*r.pixelnum)/all;
	    }
	    region.pixelnum = all;
	    if (region.lr.x < r.lr.x) region.lr.x = r.lr.x;
	    if (region.lr.y < r.lr.y) region.lr.y = r.lr.y;
	    if (region.ul.x > r.ul.x) region.ul.x = r.ul.x;
	    if (region.ul.y > r.ul.y) region.ul.y = r.ul.y;
	    for (int y = r.ul.y; y <= r.lr.y; y++)
	      for (int x = r.ul.x; x <= r.lr.x; x++)
		if (lab[y][x] == r.id) lab[y][x] = region.id;
	    region.connect( r.con_regs );
	    r.disconnect();
	    cv.removeElement( r );
	    reglist.removeElement( r );
	    // Removing r shifts region down by one in reglist, so i steps back to keep the outer loop
	    // on the correct element; j steps back because r also left cv.
	    i--; j--;
	  }
	}
      }

      // Only after all merges are ids changed to the earlier ids, so pixel relabelling in the loop
      // above still sees the new labels.
      Enumeration en = parents.keys();
      while (en.hasMoreElements()){
	Integer parid = (Integer) en.nextElement();
	int id = parid.intValue();
	Vector cv = (Vector) parents.get(parid);
	int maxpixelnum = -1; 
	RegionInfo parselect = null;

        // Among several regions sharing an earlier id, the one with the most pixels takes that id
        // and the others keep their new ids. For example, regions of 300 and 120 pixels that were
        // not merged leave the 300-pixel one with the earlier id.
        if (cv.size() > 1){
          for (Enumeration venum = cv.elements(); venum.hasMoreElements(); ){
            RegionInfo r = (RegionInfo) venum.nextElement();
            if (r.pixelnum > maxpixelnum){
              maxpixelnum = r.pixelnum; parselect = r;
            }
          }
        }
	else{
	  RegionInfo r = (RegionInfo) cv.elementAt(0);
	  for (int y = r.ul.y; y <= r.lr.y; y++)
	    for (int x = r.ul.x; x <= r.lr.x; x++)
	      if (lab[y][x] == r.id) lab[y][x] = id;
	  r.id = id;
	  continue;
	}
	for (Enumeration venum = cv.elements(); venum.hasMoreElements(); ){
	  RegionInfo r = (RegionInfo) venum.nextElement();
	  if (r == parselect){
	    for (int y = r.ul.y; y <= r.lr.y; y++)
	      for (int x = r.ul.x; x <= r.lr.x; x++)
		if (lab[y][x] == r.id) lab[y][x] = id;
	    r.id = id;
	  }
	}
      }
    }

    /**
     * Lets each pixel of nwreg vote for the earlier region that covers it in image coordinates and
     * lies closest in weighted feature distance below sqth + 1. The earlier region with the most
     * votes is returned if its share of the pixels exceeds COV_PER, otherwise null.
     */
    private RegionInfo trackback(RegionInfo reg[],  float[][][] outfeats, RegionInfo nwreg, Point origin) 
    {
      RegionInfo rslt = null;
      IntVector iv = new IntVector();
      IntVector cnt = new IntVector();
      int tot_pixelnum = 0;
      for (int ym = nwreg.ul.y; ym <= nwreg.lr.y; ym++)
	for (int xm = nwreg.ul.x; xm <= nwreg.lr.x; xm++){
	  if (lab[ym][xm] == nwreg.id){
	    tot_pixelnum++;
	    // Pixels with no earlier region within the threshold still count in tot_pixelnum, so they
	    // lower the winner's share.
	    float min_dist = sqth+1;
	    int ind = -1;
	    for (int i = 0; i < reg.length; i++){
	      if (reg[i].imgxy(xm+origin.x, ym+origin.y)){
		float dist = PubFunc.sqdist(outfeats[ym][xm],reg[i].feat1, clrw);
		if (dist < min_dist){
		  ind = i; min_dist = dist;
		} 
	      }
	    }
	    if (ind != -1){
	      boolean found = false;
	      for (int i = 0; i < iv.number(); i++)
		if (iv.v[i] == ind) { cnt.v[i]++; found = true; break; }
	      if (found == false) {
		iv.add(ind);
		cnt.add(1);
	      }
	    }
	  }
	}
      int maxcnt = 0; int maxi = -1;
      for (int i = 0; i < cnt.number(); i++){
	if (cnt.v[i] > maxcnt) {
	  maxcnt = cnt.v[i]; maxi = i;
	}
      }
      // With 50 pixels, 11 votes give 0.22 and a match, while 10 votes give exactly 0.2 and fail
      // the strict test. A tie in votes goes to the region first voted for.
      if (maxi != -1 && (float) cnt.v[maxi]/tot_pixelnum > COV_PER) {
	rslt = reg[iv.v[maxi]];
      }
      return rslt;
    }

    /**
     * Builds each region's boolean mask from lab inside its box, recounts its pixels from that
     * mask, and moves the box to image coordinates by adding origin.
     */
    private void genmask(Point origin)
    {
      for (Enumeration elmenum = reglist.elements(); elmenum.hasMoreElements(); ){
	RegionInfo isl = (RegionInfo) elmenum.nextElement();
	isl.mask = new boolean[isl.lr.y-isl.ul.y+1][isl.lr.x-isl.ul.x+1];
	isl.pixelnum = 0;
	
	for (int i = isl.ul.y, a = 0; i <= isl.lr.y; i++, a++)
	  for (int j = isl.ul.x, b = 0; j <= isl.lr.x; j++, b++)
	    if (lab[i][j] == isl.id){
	      isl.mask[a][b] = true; isl.pixelnum++;
	    }
	// Regions left with no pixels keep their local box, since only non-empty boxes are shifted.
	if (isl.pixelnum > 0){
	  isl.ul.translate(origin.x, origin.y);
	  isl.lr.translate(origin.x, origin.y);
	}
      }
    }


    //
    // refine each region, using reference
    // called the first time
    // return removed regions
    //
    public Vector refine0(boolean refmask[][], Point origin, byte[][] edge, Point eorigin, float LTH, float HTH, int SizeLTH, int DTH)
    {
      // Sorts regions against a reference mask by coverage, the share of a region's pixels lying
      // in refmask. Low-coverage small regions are removed whole; well-covered regions with low
      // distortion stay; the rest are split into 4-connected pieces. The pieces stay as FG_REG
      // regions, and the intersection mask goes into the returned removed list.
      Vector removed = new Vector();
      for (int i = 0; i < reglist.size(); i++){
	RegionInfo reg = (RegionInfo) reglist.elementAt(i);
	int covpix = reg.intersectPixels(refmask, origin);
        float covrng = (float) covpix/reg.pixelnum;

	// Removal needs both a coverage of at most LTH and fewer than SizeLTH covered pixels, so a
	// large region with low coverage goes on to the split path.
	if (covrng <= LTH && covpix < SizeLTH) {
	  // remove reg from the shape/color label list
	  reglist.removeElementAt(i--);
	  removed.addElement( reg );
	  continue;
	}
	float dist = 0;
	// Coverage of 0.99 or more skips the distortion test and keeps the region. Coverage below HTH
	// adds 100, so such a region is kept only when DTH is at least 100.
	if (covrng >= HTH) {
	  // compute distortion
	  if (covrng < 0.99)
	    dist = reg.distortion(refmask, origin, NEW_REG); 
	}else
	  // big movement
	  dist += 100;
	if (dist <= DTH) {
	  continue;
	}

	//	
	// segment the mask of the region into connected regions
	//
	boolean[][] abSeg; // background segment
	Point sp = new Point(reg.ul);
	abSeg = reg.intersect(refmask, origin);

	// The nested Segment labels the pieces of the region's own mask starting at available_id, and
	// its boxes come out in image coordinates because sp is the mask's corner.
	Segment labSeg = new Segment(available_id, reg.mask, sp);
	RegionInfo shapes[] = labSeg.getRegions();
	available_id = labSeg.nextID();
	RegionInfo mr = reg, lr = null;
	int cnt_seg = 0;
	// build change list
	for (int j = 0; j < shapes.length; j++){
	  // Pieces are appended to reglist, so the same loop later visits them and may split or remove
	  // them again.
	  if (shapes[j].pixelnum >= 5){ // skip very small regions
	    int id = shapes[j].id;
	    lr = new RegionInfo(id, reg.feat1, shapes[j].ul.x, shapes[j].ul.y);
	    lr.mask = shapes[j].mask;
	    lr.lr.x = shapes[j].lr.x;
	    lr.lr.y = shapes[j].lr.y;
	    lr.pixelnum = shapes[j].pixelnum;
	    lr.tag = FG_REG;
	    reglist.addElement( lr );
	    cnt_seg++;
	  }
	}
	// With no piece of 5 or more pixels, the region itself goes to removed; otherwise a region
	// built from reg.intersect, keeping reg's tag, is returned in its place.
	if (cnt_seg == 0){
	  reglist.removeElementAt(i--);
	  removed.addElement( reg );
	} else {
	  reg.disconnect(); // remove all connections of the background
	  reglist.removeElementAt(i--);
	  RegionInfo r = new RegionInfo(available_id++, reg.feat1, 0, 0);
	  r.mask = abSeg;
	  r.ul.x = sp.x; r.ul.y = sp.y;
	  r.lr.x = r.ul.x + r.mask[0].length-1; r.lr.y = r.ul.y + r.mask.length-1;
	  r.count(); 
	  r.tag = mr.tag;
	  removed.addElement( r );
	}
      }
      // disconnect removed regions
      for (int i = 0; i < removed.size(); i++) {
	RegionInfo reg = (RegionInfo) removed.elementAt(i);
	reg.disconnect();
      }
      // set back tags
      for (int i = 0; i < reglist.size(); i++) {  
	// Regions left in the list have their tag reset to FG_REG, which drops any NEW_REG, BG_REG or
	// TRK_REG bits they held.
	RegionInfo reg = (RegionInfo) reglist.elementAt(i);
	reg.tag = FG_REG;
      }
      return removed;
    }

    //
    // refine each region, using reference
    // return removed regions
    //
    public Vector refine(boolean refmask[][], Point origin, byte[][] edge, Point eorigin, float LTH, float HTH, int DTH)
    {
      // Classifies each region against refmask as background (0), to be split (FG_REG) or kept
      // (NEW_REG). Kept regions stay untouched, background with coverage below HTH is removed
      // whole, and the rest are split into connected pieces. The first kept piece takes the
      // region's slot and id.
      Vector removed = new Vector();
      for (int i = 0; i < reglist.size(); i++){
	RegionInfo reg = (RegionInfo) reglist.elementAt(i);
	// ret_val doubles as the decision code: 0 means background, FG_REG means split and NEW_REG
	// means keep.
	int ret_val = FG_REG; // 0 marks background
        float covrng = (float) reg.intersectPixels(refmask, origin)/reg.pixelnum;

	// check the conservative flag 
	if ((reg.tag & BG_REG) != 0)
	  ret_val = 0;
	else if (covrng <= LTH) { // cannot trust the reference
	  ret_val = 0;
	}else {
	  // check edge
	  int nbr_edge;
	  // A new, partly covered region is treated as background when it touches a BG_REG neighbour
	  // and has no FG neighbour it is weakly separated from.
	  if ((reg.tag & NEW_REG) != 0 && covrng < 0.98){
	    nbr_edge = 0; 
	    boolean found_bg = false;
	    for (Enumeration en = reg.con_regs.elements(); en.hasMoreElements();){
	      RegionInfo r = (RegionInfo) en.nextElement();
	      if ((r.tag & FG_REG) == 0){
		if ((r.tag & BG_REG) != 0) found_bg = true;
		continue;
	      }
	      int num_edge = numOfEdge(reg, r, edge, eorigin); //edges[y][x]
	      int num_pix = numOfNeighborPixels(reg, r);
	      // A neighbour counts as weakly separated when they share more than 3 border pixels and
	      // fewer than 40% of those lie on edges; for 10 shared pixels, 3 edge pixels qualify and
	      // 4 do not.
	      if (num_pix > 3 && (float) num_edge/num_pix < 0.4) {nbr_edge = 1;break;}
	    }
	    if (nbr_edge == 0 && found_bg) ret_val = 0; 
	  }

	  // A foreground candidate covered at HTH or more is kept as it is.
	  if (ret_val == FG_REG && covrng >= HTH) { // big enough, could be wrong already
	    ret_val = NEW_REG;
	  }
	}
	float dist = 0;
	int dth_mask = ret_val;
	// Distortion is measured only for background with over 2% coverage or kept regions under 98%
	// coverage; above DTH either one is sent to the split path.
	if ((ret_val == 0 && covrng > 0.02) || (ret_val == NEW_REG && covrng < 0.98)){ // nonstatic area
	  // compute distortion
	  dist = reg.distortion(refmask, origin, ret_val);
	  if (dist > DTH) ret_val = FG_REG;
	}

	if (ret_val == NEW_REG) continue;

	// Background reaches the split path only when its coverage is at least HTH, for instance a
	// BG_REG-tagged region that is well covered.
	if (ret_val == 0 && covrng<HTH) {
	  // remove reg from the shape/color label list
	  reglist.removeElementAt(i--);
	  removed.addElement( reg );
	  continue;  // no internal edge for background 
	}

	// 
	// segment the mask of the region into connected regions
	//
	boolean[][] abSeg = null; // abSeg can be used to see difference between current segmentation
	Point sp = new Point(reg.ul);
	Segment labSeg;
	RegionInfo shapes[];
	abSeg = reg.intersect(refmask, origin);
	labSeg = new Segment(available_id, reg.mask, sp);
	shapes = labSeg.getRegions();
	available_id = labSeg.nextID();
	RegionInfo mr = reg, lr = null;
	int cnt_seg = 0;
	// build change list
	for (int j = 0; j < shapes.length; j++){
	  int id;
	  // dth_mask holds the decision made before the distortion test. For a region judged
	  // background there, a piece is dropped when there are several pieces and its own distortion
	  // is at most 1.5 times DTH; pieces under 5 pixels are always dropped.
	  if (shapes[j].pixelnum < 5 || (dth_mask == 0 && shapes.length > 1 && shapes[j].distortion(refmask, origin, 0) <= DTH*1.5)){
	    continue;
	  }
	  id = shapes[j].id;
	  lr = new RegionInfo(id, reg.feat1, shapes[j].ul.x, shapes[j].ul.y);
	  lr.mask = shapes[j].mask;
	  lr.lr.x = shapes[j].lr.x; lr.lr.y = shapes[j].lr.y;
	  lr.pixelnum = shapes[j].pixelnum;
	  lr.tag = reg.tag;
	  for (Enumeration enu = reg.con_regs.elements(); enu.hasMoreElements(); ){
	    RegionInfo con = (RegionInfo) enu.nextElement();
	    if (lr.isConnect(con)) lr.connect(con);
	  }
	  // The first kept piece replaces reg in slot i and takes reg's id, so the loop moves on with
	  // i unchanged; later pieces are appended and visited later in the loop.
	  if (cnt_seg == 0){
	    lr.id = reg.id;
	    reglist.setElementAt( lr, i );
	  } else
	    reglist.addElement( lr );
	  cnt_seg++;
	}
	if (cnt_seg == 0){ // don't remove any region
	  reglist.removeElementAt(i--);
	  removed.addElement( reg );
	} else {
	  reg.disconnect(); // remove all connections of the background
	  //put new background
	  RegionInfo r = new RegionInfo(available_id++, reg.feat1, 0, 0);
	  // The intersection region is tagged NEW_REG and linked to the last kept piece before it is
	  // returned in removed.
	  r.mask = abSeg;
	  r.ul.x = sp.x; r.ul.y = sp.y;
	  r.lr.x = r.ul.x + r.mask[0].length-1; r.lr.y = r.ul.y + r.mask.length-1;
	  r.count(); r.tag = NEW_REG;
	  if (lr != null) r.connect(lr);
	  removed.addElement( r );
	}

      }
      // set back tags
      for (int i = 0; i < reglist.size(); i++) {  
	RegionInfo reg = (RegionInfo) reglist.elementAt(i);
	reg.tag = FG_REG;
      }
      return removed;
    }

    /**
     * Check remain NEW regions, merge them to FG left
     */
    public void refine2(boolean[][] refmask, Point origin, byte[][] edge, Point eorigin, float LTH, float HTH, int SizeLTH, Vector rejectedregs)
    {
	// Reconsiders regions rejected by an earlier refine step. Some stay rejected and lose their
	// links; well-covered ones move back into reglist. The rest leave their longest outer-boundary
	// piece in reglist, when there are several pieces, and are replaced in rejectedregs by a
	// BG_REG region built from the intersection mask.
	float covrng;
	System.err.println("Second refine");
	for (int i = 0; i < rejectedregs.size(); i++){
	    RegionInfo reg = (RegionInfo) rejectedregs.elementAt(i);
	
	    // The test is for a tag exactly equal to BG_REG, so a region with BG_REG plus other bits
	    // goes on to the checks below.
	    if (reg.tag == BG_REG) {reg.disconnect(); continue;}
	    int covpix = reg.intersectPixels(refmask, origin);
	    covrng = (float) covpix/reg.pixelnum;
	    if (covrng <= LTH && covpix < SizeLTH){
		reg.disconnect(); continue;
	    }
	    int nbr_edge;
	    // This neighbour test matches the one in refine but is limited to regions under 500
	    // pixels.
	    if ((reg.tag & NEW_REG) != 0 && reg.pixelnum < 500 && covrng < 0.98){
		nbr_edge = 0; 
		boolean found_bg = false;
		for (Enumeration en = reg.con_regs.elements(); en.hasMoreElements();){
		    RegionInfo r = (RegionInfo) en.nextElement();
		    if ((r.tag & FG_REG) == 0){
			if ((r.tag & BG_REG) != 0) found_bg = true;
			continue;
		    }
		    int num_edge = numOfEdge(reg, r, edge, eorigin); //edges[y][x]
		    int num_pix = numOfNeighborPixels(reg, r);
		    if (num_pix > 3 && (float) num_edge/num_pix < 0.4) {nbr_edge = 1; break;}
		}
		if (nbr_edge == 0 && found_bg) {
		    reg.disconnect();
		    continue;
		}
	    }
	    // Moving the region back and removing it at i, then stepping i back, keeps the walk over
	    // rejectedregs aligned.
	    if (covrng >= HTH) { // decide as a FG_REG
		reglist.addElement( reg );
		rejectedregs.removeElementAt(i--);			
		continue;
	    }
	
	    boolean[][] twobackmask = reg.intersect(refmask, origin); // background area
	    Point sp = new Point(reg.ul);
	    XPolygon[] pgn = new Mask(reg.mask, sp).getOutBoundary();
	    // With a single outer boundary no piece is added back to reglist; the region is replaced
	    // by its background part either way.
	    if (pgn.length > 1){
		// find biggest one
		float mxlen = -1; XPolygon p = null;
		for (int j = 0; j < pgn.length; j++){
		    float len = ImageProc.perimeter(pgn[j]);
		    if (len > mxlen){
			mxlen = len;
			p = pgn[j];
		    }
		}
		Mask msk = new Mask(p);
		RegionInfo newreg = new RegionInfo(reg.id, reg.feat1, 0, 0);
		newreg.mask = msk.getMask();
		newreg.ul.x = msk.getUL().x;
		newreg.ul.y = msk.getUL().y;
		newreg.lr.x = newreg.ul.x + newreg.mask[0].length - 1;
		newreg.lr.y = newreg.ul.y + newreg.mask.length - 1;
		newreg.count();
		newreg.tag = reg.tag;
		reglist.addElement(newreg);
	    }
	    // The background replacement takes a fresh id and reg's features, and goes into slot i, so
	    // the loop does not visit it again.
	    RegionInfo r = new RegionInfo(available_id++, reg.feat1, 0, 0);
	    r.mask = twobackmask;
	    r.ul.x = sp.x; r.ul.y = sp.y;
	    r.lr.x = r.ul.x + r.mask[0].length-1; r.lr.y = r.ul.y + r.mask.length-1;
	    r.count(); r.tag = BG_REG;
	    rejectedregs.setElementAt(r, i);
	    reg.disconnect(); 
	}
    }


    /**
     * Splits each region of more than Sth pixels by running a nested Segment on the motion
     * features ref, restricted to that region's pixels. When it yields several segments, each
     * becomes a new region whose features are recomputed from outfeats.
     */
    private void labelflow(float[][][] outfeats, float[][][] ref, float Rth, int Sth)
    {
      // sz counts only the regions present on entry, so segments appended during the loop are
      // never split again.
      int sz = reglist.size();
      for (int i = 0; i < sz; i++){
	RegionInfo reg = (RegionInfo) reglist.elementAt(i); 
	if (reg.pixelnum > Sth){
	  boolean msk[][] = new boolean[row][col];
	  for (int y = reg.ul.y; y <= reg.lr.y; y++)
	    for (int x = reg.ul.x; x <= reg.lr.x; x++)
	      if (lab[y][x] == reg.id)
		msk[y][x] = true;
	  // The nested run uses Rth as its threshold, Sth/3 as its size limit, unit weights, no edges,
	  // no further motion step and a null origin, so its boxes stay in the same local coordinates
	  // as lab.
	  Segment labSeg = new Segment(1, Rth, null, Sth/3, ref, null,
					    null, 0.f, msk, null);
	  RegionInfo regs[] = labSeg.getRegions();

	  // A single motion segment leaves the region unchanged.
	  if (regs.length > 1){
	    for (int j = 0; j < regs.length; j++){
	      //create new single region
	      RegionInfo newreg = new RegionInfo(available_id++, reg.feat1, 0, 0);
	      newreg.tag = reg.tag;
	      reglist.addElement( newreg );

	      newreg.ul.x = regs[j].ul.x;
	      newreg.ul.y = regs[j].ul.y;
	      newreg.lr.x = regs[j].lr.x;
	      newreg.lr.y = regs[j].lr.y;
	      newreg.pixelnum = 0;

              //recalculate mean and var
	      newreg.feat1 = new float[reg.feat1.length];
	      // Sums are rebuilt only over the segment's pixels, and lab is rewritten to the new id so
	      // later steps see the split.
	      newreg.varfeat1 = new float[reg.feat1.length];
	      
	      for (int y = newreg.ul.y, a = 0; y <= newreg.lr.y; y++, a++)
		for (int x = newreg.ul.x, b = 0; x <= newreg.lr.x; x++, b++)
		  if (regs[j].mask[a][b]){
		    newreg.pixelnum++;
                    lab[y][x] = newreg.id;
                    PubFunc.add(newreg.feat1, outfeats[y][x]);
	            float fso[]=  PubFunc.multiply(outfeats[y][x], outfeats[y][x]);
	            PubFunc.add(newreg.varfeat1, fso);
		  }
	      if (newreg.pixelnum > 0){
                PubFunc.divide(newreg.feat1, newreg.pixelnum);
                PubFunc.divide(newreg.varfeat1, newreg.pixelnum);
              }
	      
	      // A former neighbour of reg is linked to the new region when one of its pixels touches
	      // the segment 4-adjacently.
	      for (Enumeration enu= reg.con_regs.elements(); enu.hasMoreElements();){
		RegionInfo r = (RegionInfo) enu.nextElement();
		boolean con = false;
		for (int y = r.ul.y; !con && y <= r.lr.y; y++)
		  for (int x = r.ul.x; x <= r.lr.x; x++)
		    if (lab[y][x] == r.id && (regs[j].imgxy(x, y-1) || regs[j].imgxy(x-1, y) ||
					      regs[j].imgxy(x+1, y) || regs[j].imgxy(x, y+1))){
		      newreg.connect( r );
		      con = true; break;
		    }
	      }
	    }
	    // Removing reg shifts the later original regions down by one, so both sz and i step back.
	    reg.disconnect();
	    reglist.removeElement(reg);
	    sz--; i--;
	  }
	}
      }
    }

    /**
     * Merges regions whose id is at least old_start into their closest FG_REG-tagged neighbour
     * within Dth, repeating until a pass makes no merge. It works on masks in image coordinates
     * and does not touch lab.
     */
    public void mergeFG(float Dth, int old_start)
    {
      boolean cont_tag = true;  // continue check
      float sqDth = Dth * Dth;
      
      //check background, check duplicated later
      for (int i = 0; i < reglist.size(); i++){
	// Neighbours no longer in reglist are tagged BG_REG, which keeps them out of nearestNeighbor's
	// FG_REG filter below.
	RegionInfo r = (RegionInfo) reglist.elementAt(i);
	for (Enumeration g = r.con_regs.elements(); g.hasMoreElements();){
	  RegionInfo rg = (RegionInfo) g.nextElement();
	  boolean found = false;
	  for (int k = 0; k < reglist.size(); k++)
	    if (reglist.elementAt(k) == rg) {
	      found = true; break;
	    }
	  if (found == false) rg.tag = BG_REG;
	} 
      }  
      while (cont_tag == true){
	cont_tag = false;  // suppose the merging is finished
	for (int m = 0; m < reglist.size(); m++){
	  RegionInfo isl = (RegionInfo) reglist.elementAt(m);
	  // Regions with ids below old_start are never merged away, but they can still absorb newer
	  // regions.
	  if (isl.id < old_start) continue;
	  if (isl.con_regs.size() == 0) continue;
	  RegionInfo merged = nearestNeighbor(isl, sqDth, clrw, FG_REG);
	  if (merged == null) continue;
	  int new_lab;
	  // The smaller id survives; when it is isl's, merged also takes isl's tag.
	  if (merged.id < isl.id) new_lab = merged.id; // smaller info. is preserved
	  else{
	    new_lab = isl.id;    
	    merged.tag = isl.tag;
	  }
	  int x1 = merged.ul.x, x2 = merged.lr.x, y1 = merged.ul.y, y2 = merged.lr.y;
	  if (merged.lr.x < isl.lr.x) x2 = isl.lr.x;
	  if (merged.lr.y < isl.lr.y) y2 = isl.lr.y;
	  if (merged.ul.x > isl.ul.x) x1 = isl.ul.x;
	  if (merged.ul.y > isl.ul.y) y1 = isl.ul.y;
	  
	  // The union mask is rebuilt over the combined box from both regions' image-coordinate masks.
	  boolean mask[][] = new boolean[y2-y1+1][x2-x1+1];
	  for (int y = y1; y <= y2; y++)
	    for (int x = x1; x <= x2; x++)
	      if (isl.imgxy(x,y) || merged.imgxy(x,y)) mask[y-y1][x-x1] = true;
	      // These updates sit after the nested loops and run once, after the whole union mask is
	      // filled.
	      merged.ul.x = x1; merged.ul.y = y1;
	      merged.lr.x = x2; merged.lr.y = y2;
	      merged.mask = mask; 
	      
	      int all = isl.pixelnum + merged.pixelnum;
	      for (int i = 0; i < merged.feat1.length; i++){
		merged.feat1[i] = (isl.feat1[i]*isl.pixelnum + merged.feat1[i]*merged.pixelnum)/all;
		merged.varfeat1[i] = (isl.varfeat1[i]*isl.pixelnum + merged.varfeat1[i]*merged.pixelnum)/all;
	      }
	      merged.pixelnum = all;
	      merged.connect( isl.con_regs );
	      isl.disconnect();
	      reglist.removeElement(isl); m--; 
	      cont_tag = true; // continue
	      merged.id = new_lab;
 
	}
      }
      
    }

    /**
     * compute the weight of edge-0 between separated regions
     */
    private static final int numOfEdge(RegionInfo reg1, RegionInfo reg2, byte[][] edges, Point origin)
    {
      // Counts nonzero pixels of edges, indexed relative to origin, that lie on or 4-adjacent to
      // both regions. The scan covers the overlap of the two boxes, widened by one pixel on each
      // side where the boxes' sides differ.
      int n = 0;
      int y1 = reg1.ul.y < reg2.ul.y ? reg2.ul.y:reg1.ul.y;
      int x1 = reg1.ul.x < reg2.ul.x ? reg2.ul.x:reg1.ul.x;
      int y2 = reg1.lr.y > reg2.lr.y ? reg2.lr.y:reg1.lr.y;
      int x2 = reg1.lr.x > reg2.lr.x ? reg2.lr.x:reg1.lr.x;
      // Boxes that only touch give an empty overlap. For columns 0..9 and 10..19 the overlap is
      // 10..9, which widens to 9..10 and so covers the seam.
      if (reg1.lr.x != reg2.lr.x) x2++;
      if (reg1.lr.y != reg2.lr.y) y2++; 
      if (reg1.ul.x != reg2.ul.x) x1--;
      if (reg1.ul.y != reg2.ul.y) y1--;
      for (int y = y1; y <= y2; y++){
	for (int x = x1; x <= x2; x++){
	  if (edges[y-origin.y][x-origin.x] != 0 &&
              (reg1.imgxy(x,y) || reg1.imgxy(x-1,y) || reg1.imgxy(x+1,y) || reg1.imgxy(x,y-1) || reg1.imgxy(x,y+1))&&
	      (reg2.imgxy(x,y) || reg2.imgxy(x-1,y) || reg2.imgxy(x+1,y) || reg2.imgxy(x,y-1) || reg2.imgxy(x,y+1))) n++;
	}
      }
      return n;	
    }

    /**
     * count neighbor pixels of seperated regions, it assumes the neigbhors have been connected
     */
    private static final int numOfNeighborPixels(RegionInfo reg1, RegionInfo reg2)
    {
      // Counts border pixels of the smaller region that neighbour the larger one, over the same
      // widened box overlap as numOfEdge; on equal pixel counts reg2 is treated as the larger.
      int n = 0;
      int y1, x1, x2, y2;
      RegionInfo big = null, small = null;
      if (reg1.pixelnum > reg2.pixelnum) {
	big = reg1; small = reg2;
      } else {
	big = reg2; small = reg1;
      }

      y1 = small.ul.y < big.ul.y ? big.ul.y:small.ul.y;
      x1 = small.ul.x < big.ul.x ? big.ul.x:small.ul.x;
      y2 = small.lr.y > big.lr.y ? big.lr.y:small.lr.y;
      x2 = small.lr.x > big.lr.x ? big.lr.x:small.lr.x;
      if (small.lr.x != big.lr.x) x2++;
      if (small.lr.y != big.lr.y) y2++; 
      if (small.ul.x != big.ul.x) x1--;
      if (small.ul.y != big.ul.y) y1--;
      for (int y = y1; y <= y2; y++)
	for (int x = x1; x <= x2; x++)
	  if (small.isBorder(x,y) && big.isNeighbor(x,y)) n++;	
      return n;
    }
      
    /**
     * find the nearest neigbhor
     */
    private static final RegionInfo nearestNeighbor(RegionInfo isl, float Dth, float weight[], int tag)
    {
      // Returns the neighbour sharing a bit with tag that has the smallest weighted squared
      // feature distance below Dth, or null. On equal distances the first one enumerated is kept.
      RegionInfo nearest = null;
      float local_dist = 0, glb_dist = Dth + 1.f;  
      for (Enumeration neighbors = isl.con_regs.elements(); neighbors.hasMoreElements();){
	RegionInfo reg = (RegionInfo) neighbors.nextElement();
        if ((reg.tag & tag) == 0) continue;
        local_dist = PubFunc.sqdist(isl.feat1, reg.feat1, weight);
        if (local_dist < glb_dist && local_dist < Dth){
          nearest = reg;
          glb_dist = local_dist;
        }
      }
      return nearest;
    }

    /**
     * find the nearest neigbhor
     */
    private static final RegionInfo nearestNeighbor(RegionInfo isl, float Dth, float weight[])
    {
      // Same search as the tagged version, but any neighbour qualifies.
      RegionInfo nearest = null;
      float local_dist = 0, glb_dist = Dth + 1.f;  
      for (Enumeration neighbors = isl.con_regs.elements(); neighbors.hasMoreElements();){
	RegionInfo reg = (RegionInfo) neighbors.nextElement();
        if ( (local_dist = PubFunc.sqdist(isl.feat1, reg.feat1, weight)) < glb_dist && local_dist < Dth){
          nearest = reg;
          glb_dist = local_dist;
        }
      }
      return nearest;
    }

    private static final RegionInfo[] localMinimum(RegionInfo isl, float Dth, float weight[], boolean connect_tagged)
    {
      // Starting from isl, picks its closest eligible neighbour within Dth, then keeps moving to a
      // neighbour of the latest region that is closer still. It returns the last pair, or isl with
      // null when nothing qualifies. The best distance falls strictly at each step, so the walk
      // ends.
      RegionInfo[] locmin = new RegionInfo[2];
      RegionInfo tmp_min = null;
      float local_dist = 0, glb_dist = Dth + 1.f;  
      locmin[0] = isl;
      locmin[1] = null;
      boolean finished = false;
      for (Enumeration neighbors = locmin[0].con_regs.elements(); neighbors.hasMoreElements(); ){
	RegionInfo reg = (RegionInfo) neighbors.nextElement();
	// The && binds first: a neighbour qualifies when connect_tagged is set and the tags are equal,
	// or when either region carries NEW_REG.
	if (connect_tagged && reg.tag == locmin[0].tag || 
	    (reg.tag & NEW_REG) != 0 || (locmin[0].tag & NEW_REG) != 0){
	  if ((local_dist = PubFunc.sqdist(locmin[0].feat1, reg.feat1, weight)) < glb_dist && 
	      local_dist < Dth){
	    locmin[1] = reg;
	    glb_dist = local_dist;
	  }
	}
      }
      // Each step compares against the best distance so far rather than Dth, so the returned pair
      // is the closest one found along the chain.
      if (locmin[1] != null) {
	while (!finished){
	  tmp_min = null;
	  for (Enumeration neighbors = locmin[1].con_regs.elements(); neighbors.hasMoreElements();){
	    RegionInfo reg = (RegionInfo) neighbors.nextElement();
	    if (reg == locmin[0]) continue;
	    if (connect_tagged && reg.tag == locmin[1].tag ||
		(reg.tag & NEW_REG) != 0 || (locmin[1].tag & NEW_REG) != 0){
	      if ((local_dist = PubFunc.sqdist(locmin[1].feat1, reg.feat1, weight)) < glb_dist && 
		  local_dist < Dth){
		tmp_min = reg;
		glb_dist = local_dist;
	      }
	    }
	  }
	  if (tmp_min == null) 
	    finished = true;
	  else{
	    locmin[0] = locmin[1];
	    locmin[1] = tmp_min; 
	  }
	}
	return locmin;
      }else
	return locmin;
    }

    private void edge_merge(EdgeMap emap, Point origin)
    {
      // Repeatedly merges a region into a neighbour when they share more than 5 boundary pixels,
      // fewer than 15% of those pixels are edge pixels, and the shared boundary exceeds 66% of the
      // region's perimeter0. Passes repeat until none merges.
      boolean finished = false;
      while (!finished){
	finished = true;
	for (int m = 0; m < reglist.size(); m++){
	  RegionInfo isl = (RegionInfo) reglist.elementAt(m);
	  int perimeter0 = isl.perimeter0();
          for (Enumeration neighbors = isl.con_regs.elements(); neighbors.hasMoreElements();){
            RegionInfo reg = (RegionInfo) neighbors.nextElement();
	    int num_pix = numOfNeighborPixels(reg, isl);
	    int num_edge = numOfEdge( reg, isl, emap.map, origin);
	    // For perimeter0 of 40, 30 shared pixels give 0.75 and qualify with up to 4 edge pixels; 5
	    // edge pixels give 0.167 and block the merge.
	    if (num_pix > 5 && (float) num_edge/num_pix < 0.15 && (float) num_pix/perimeter0 > 0.66) { 
	      finished = false;
	      RegionInfo.merge(reg, isl);
	      // isl is gone from index m, so its other neighbours must not absorb it again.
	      reglist.removeElementAt(m);
	      m--;
	      break;
	    }
          }
        }
      }
    }


}
