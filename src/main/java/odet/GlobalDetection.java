/*
 * Command-line pass that loads a video database and, for each shot, runs a fixed chain of
 * per-frame passes over the region files in the shot's odet folder. checkConnection prunes
 * neighbour links and writes the _obj_g.oif file that every later pass reads and rewrites.
 * checkDuration tags regions as foreground from counts gathered over all frames,
 * dropIsolatedRegion keeps the largest linked foreground group and untags thin, weakly attached
 * regions, checkDuration runs again, and addInnerRegion retags enclosed background regions and
 * writes a colour image. vdb and framesize are static state set in main and read by every pass, so
 * the passes must run after them and in this order.
 */
package odet;

import db.VideoDB;
import db.VideoShot;

import feature.RegionInfo;

import image.ImageData;
import image.ImageIO;
import image.ImageProc;
import image.PubFunc;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class GlobalDetection{
 public static Dimension framesize;
 public static VideoDB vdb;

 /**
  * Arguments are the database file, the minimum count of frames with a nonzero tag, and the
  * minimum count of frames a region id appears in.
  */
 public static final void main(String[] args){
  if (args.length<3){
   System.err.println("Usage: java odet.GlobalDetection {v.db} {min_mv} {min_lifespan}");
   return;
  }
  int min_mv=Integer.valueOf(args[1]).intValue();
  int min_lifespan=Integer.valueOf(args[2]).intValue();

  try{
   try (FileInputStream f=new FileInputStream(args[0])){
    vdb=new VideoDB(f);
   }

   VideoShot[] vshots=vdb.shots();
   for (int i=0;i<vshots.length;i++){
    ImageData id=vshots[i].getImageData(0,vdb.root);
    // Frame size is read once per shot from frame 0 and used for every file written for that shot.
    framesize=new Dimension(id.col(),id.row());
    id=null;

    System.err.println("Check Connection");
    checkConnection(vshots[i]);
    System.err.println("Check Duration");
    checkDuration(vshots[i],min_mv,min_lifespan,"_obj_g.ppm");

    System.err.println("Drop Isolated Regions");
    dropIsolatedRegion(vshots[i]);
    System.err.println("Check Duration");
    checkDuration(vshots[i],min_mv,min_lifespan,"_obj_g1.ppm");

    System.err.println("Add Inner Regions");
    addInnerRegion(vshots[i]);

   }

  }catch(IOException e){
   System.err.println(e.getMessage());
   System.exit(1);
  }

  System.exit(0);
 }

 public static void checkConnection(VideoShot vs) throws IOException{
  String fprefix;
  // Frame indices run from 0 to getFrameNum()-2.
  for (int i=0;i<vs.getFrameNum()-1;i++){
   fprefix=vdb.root+File.separator+String.valueOf(vs.getSID())+
    File.separator+"odet"+File.separator+String.valueOf(vs.getSID())+"_"+PubFunc.int2str(i,3);
   RegionInfo[] ris=RegionInfo.read(fprefix+"_obj.oif");
   for (int j=0;j<ris.length;j++){
    for (Enumeration e=ris[j].con_regs.elements();e.hasMoreElements();){
     RegionInfo ris1=(RegionInfo)e.nextElement();
     // The link is removed from both regions so that con_regs stays symmetric.
     if (!ris[j].isConnect(ris1)){
      ris[j].con_regs.remove(ris1);
      ris1.con_regs.remove(ris[j]);
     }
    }
   }
   RegionInfo.write(fprefix+"_obj_g.oif",ris,100000,framesize.width,framesize.height,new float[10]);
   System.err.print(i+"\r");
  }
 }

 public static void checkDuration(VideoShot vs,int min_mv,int min_lifespan,String st) throws IOException{
  String fprefix;
  // Both tables are keyed by region id across all frames: h_lifespan counts the frames an id
  // appears in, and h_mv counts the frames in which it has a nonzero tag.
  Hashtable h_mv=new Hashtable();
  Hashtable h_lifespan=new Hashtable();

  for (int i=0;i<vs.getFrameNum()-1;i++){
   fprefix=vdb.root+File.separator+String.valueOf(vs.getSID())+
     File.separator+"odet"+File.separator+String.valueOf(vs.getSID())+"_"+PubFunc.int2str(i,3);
   RegionInfo[] ris=RegionInfo.read(fprefix+"_obj_g.oif");
   for (int j=0;j<ris.length;j++){
    Integer in=new Integer(ris[j].id);
    if (h_lifespan.containsKey(in))
     h_lifespan.put(in,new Integer(((Integer)h_lifespan.get(in)).intValue()+1));
    else
     h_lifespan.put(in,new Integer(1));
    if (ris[j].tag!=0){
     if (h_mv.containsKey(in))
      h_mv.put(in,new Integer(((Integer)h_mv.get(in)).intValue()+1));
     else
      h_mv.put(in,new Integer(1));
    }
   }
   System.err.print(i+"\r");
  }

  for (int i=0;i<vs.getFrameNum()-1;i++){
   fprefix=vdb.root+File.separator+String.valueOf(vs.getSID())+
    File.separator+"odet"+File.separator+String.valueOf(vs.getSID())+"_"+PubFunc.int2str(i,3);
   RegionInfo[] ris=RegionInfo.read(fprefix+"_obj_g.oif");
   for (int j=0;j<ris.length;j++){
    Integer in=new Integer(ris[j].id);
    // The tag is reset first, so a region ends up with tag 1 only if it meets both thresholds.
    ris[j].tag=0;
    int lifespan=((Integer)h_lifespan.get(in)).intValue();
    if (h_mv.containsKey(in))
     if (((Integer)h_mv.get(in)).intValue()>=min_mv && lifespan>=min_lifespan)
      ris[j].tag=1;
   }
   RegionInfo.write(fprefix+"_obj_g.oif",ris,100000,framesize.width,framesize.height,new float[10]);
   System.err.print(i+"\r");
  }
 }

 public static void dropIsolatedRegion(VideoShot vs) throws IOException{
  String fprefix;
  for (int i=0;i<vs.getFrameNum()-1;i++){
   // Rounds repeat until one changes no tag, because untagging a region can split or shrink the
   // remaining groups.
   boolean change=true;
   fprefix=vdb.root+File.separator+String.valueOf(vs.getSID())+
    File.separator+"odet"+File.separator+String.valueOf(vs.getSID())+"_"+PubFunc.int2str(i,3);
   RegionInfo[] ris=RegionInfo.read(fprefix+"_obj_g.oif");
   boolean[][] b;
   while (change){
    change=false;
    // group the foreground regions into connected components
    Vector v=new Vector();
    Vector v_size=new Vector();
    for (int j=0;j<ris.length;j++){
     if (ris[j].tag==1){
      Integer in=new Integer(ris[j].id);
      boolean found=false;
      for (Enumeration e=v.elements();e.hasMoreElements();){
       Hashtable h=(Hashtable)e.nextElement();
       if (h.containsKey(in)){
        found=true;
        break;
       }
      }
      if (!found){
       Hashtable h=new Hashtable();
       // Collects every tagged region reachable through con_regs into h and returns their summed
       // pixel count.
       int sz=findConnectedFG(ris[j],h);
       v.addElement(h);
       v_size.addElement(new Integer(sz));
      }
     }
    }
    // keep only the largest component
    int max_sz=-1,sz;
    Hashtable max_h=null;
    for (int k=0;k<v_size.size();k++){
     sz=((Integer)v_size.elementAt(k)).intValue();
     // Strict comparison keeps the earlier group when sizes tie.
     if (sz>max_sz){
      max_h=(Hashtable)v.elementAt(k);
      max_sz=sz;
     }
    }
    for (int j=0;j<ris.length;j++){
     if (ris[j].tag==1){
      if (!max_h.containsKey(new Integer(ris[j].id))){
       change=true;
       ris[j].tag=0;
      }
     }
    }
    for (int j=0;j<ris.length;j++){
     if (ris[j].tag==1){
      // Only regions whose bounding box is more than twice as wide as it is tall are checked, e.g.
      // a box 30 wide and 10 tall gives 3.
      if ((ris[j].lr.x-ris[j].ul.x+1)/
       (ris[j].lr.y-ris[j].ul.y+1)>2){
       // The region's own mask is used when erosion returns null, and the region is untagged if it
       // has no mask at all.
       b=ImageProc.erosion(ris[j].mask,1.0f);
       if (b==null) b=ris[j].mask;
       if (b==null){
        ris[j].tag=0;
        change=true;
        continue;
       }
       float[] geo=ImageProc.geo_features(b);
       if (geo[0]>20){
        int n_n=0;
        for (Enumeration e=ris[j].con_regs.elements();e.hasMoreElements();){
         RegionInfo ri=(RegionInfo)e.nextElement();
         if (ri.tag==1){
          n_n+=numOfNeighborPixels(ris[j],ri);
         }
        }
        // The region is untagged when fewer than a quarter of its perimeter pixels border tagged
        // neighbours.
        if (n_n/ris[j].perimeter()<0.25D){
         ris[j].tag=0;
         change=true;
        }
       }
      }
     }
    }
   }
   RegionInfo.write(fprefix+"_obj_g.oif",ris,100000,framesize.width,framesize.height,new float[10]);
   System.err.print(i+"\r");
  }
 }

 public static void addInnerRegion(VideoShot vs) throws IOException{
  String fprefix;
  for (int i=0;i<vs.getFrameNum()-1;i++){
   fprefix=vdb.root+File.separator+String.valueOf(vs.getSID())+
    File.separator+"odet"+File.separator+String.valueOf(vs.getSID())+"_"+PubFunc.int2str(i,3);
   RegionInfo[] ris=RegionInfo.read(fprefix+"_obj_g.oif");
   int fgpnum=0;
   for (int j=0;j<ris.length;j++){
    if (ris[j].tag==1){
     fgpnum+=ris[j].pixelnum;
    }
   }
   for (int j=0;j<ris.length;j++){
    if (ris[j].tag==0){
     // Only background regions smaller than a third of the total foreground pixel count qualify,
     // e.g. under 300 when the foreground totals 900.
     if (ris[j].pixelnum<fgpnum/3){
      int borderpx=0;
      int min_x=100000,min_y=100000,max_x=0,max_y=0;
      for (int k=0;k<ris.length;k++){
       RegionInfo ri=ris[k];
       if (k!=j){
        // Tags are changed in place, so a region retagged earlier in this loop counts as
        // foreground for the regions after it, although fgpnum stays fixed.
        if (ri.tag==1){
         borderpx+=numOfNeighborPixels(ris[j],ri);
         min_x=(ri.ul.x<min_x)?ri.ul.x:min_x;
         min_y=(ri.ul.y<min_y)?ri.ul.y:min_y;
         max_x=(ri.lr.x>max_x)?ri.lr.x:max_x;
         max_y=(ri.lr.y>max_y)?ri.lr.y:max_y;
        }
       }
      }
      // mostly surrounded by foreground and inside its bounding box
      if (borderpx>0.75D*ris[j].perimeter()){
       // The region must lie within the foreground box widened by 5 pixels on each side, e.g. a
       // box with min_x 100 accepts ul.x of 96 or more.
       if (min_x-5<ris[j].ul.x && min_y-5<ris[j].ul.y &&
        max_x+5>ris[j].lr.x && max_y+5>ris[j].lr.y)
        ris[j].tag=1;
      }
     }
    }
   }
   System.err.print(i+"\r");
   savePPM(fprefix+"_obj_final.ppm",framesize,ris);
   RegionInfo.write(fprefix+"_obj_g.oif",ris,100000,framesize.width,framesize.height,new float[10]);
  }
 }


 public static int findConnectedFG(RegionInfo ri, Hashtable h){
  int sz=ri.pixelnum;

  // The region is marked visited before recursing, so cycles in con_regs end the recursion.
  h.put(new Integer(ri.id),ri);

  for (Enumeration e=ri.con_regs.elements();e.hasMoreElements();){
   RegionInfo ri1=(RegionInfo)e.nextElement();
   if (ri1.tag==1){
    if (!h.containsKey(new Integer(ri1.id))){
     sz+=findConnectedFG(ri1,h);
    }
   }
  }
  return sz;
 }

 public static void savePPM(String fname, Dimension info, RegionInfo[] r) throws IOException{
  int len=r.length;
  Color c[]=new Color[len];
  for (int i=0;i<len;i++){
   if (r[i]!=null && r[i].tag!=0){
    // Seeding with the id gives a region the same colour in every frame and on every run.
    Random rand=new Random(r[i].id);
    c[i]=new Color(rand.nextFloat(),rand.nextFloat(),rand.nextFloat());
   }
  }

  // Pixels not covered by a tagged region stay 0.
  int[] pixel=new int[info.width*info.height];

  for (int i=0;i<len;i++){
   if (r[i]!=null && r[i].tag!=0){
    RegionInfo ri=r[i];
    int rgb=c[i].getRGB();
    for (int y=ri.ul.y;y<=ri.lr.y;y++)
     for (int x=ri.ul.x;x<=ri.lr.x;x++)
      if (ri.mask[y-ri.ul.y][x-ri.ul.x])
       pixel[y*info.width+x]=rgb;
   }
  }

  try (FileOutputStream f=new FileOutputStream(fname)){
   ImageIO.savePPM(f,pixel,info.width,info.height);
  }
 }


 private final static boolean hasFGNeighbor(RegionInfo ri){
  for (Enumeration e=ri.con_regs.elements();e.hasMoreElements();)
   if (((RegionInfo)e.nextElement()).tag==1)
    return true;
  return false;
 }

 // counts border pixels of ri1 that lie next to ri2
 private final static int numOfNeighborPixels(RegionInfo ri1, RegionInfo ri2){
  // The scan covers the overlap of the two boxes, widened by one pixel on each side where the
  // edges differ; e.g. ri1 spanning x 0 to 10 and ri2 spanning 11 to 20 give start_x 11, lowered
  // to 10, and end_x 10, raised to 11, so columns 10 and 11 are scanned.
  int start_y=(ri1.ul.y<ri2.ul.y) ? ri2.ul.y:ri1.ul.y;
  int start_x=(ri1.ul.x<ri2.ul.x) ? ri2.ul.x:ri1.ul.x;
  int end_y=(ri1.lr.y>ri2.lr.y) ? ri2.lr.y:ri1.lr.y;
  int end_x=(ri1.lr.x>ri2.lr.x) ? ri2.lr.x:ri1.lr.x;

  if (ri1.lr.x!=ri2.lr.x) end_x++;
  if (ri1.lr.y!=ri2.lr.y) end_y++;
  if (ri1.ul.x!=ri2.ul.x) start_x--;
  if (ri1.ul.y!=ri2.ul.y) start_y--;

  int n_n=0;

  for (int y=start_y;y<=end_y;y++){
   for (int x=start_x;x<=end_x;x++){
    if (ri1.isBorder0(x,y) && ri2.isNeighbor(x,y,2))
     n_n++;
   }
  }

  return n_n;
 }
}
