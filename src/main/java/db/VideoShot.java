/*
 * Keeps one video shot on disk under db_path/sid: a frames subdirectory of PPM frames, per-frame
 * mask files msk<frame>.pgm, binary object and region files, and a text parameter file. Frames
 * come in by copying numbered image files (inputFrames) or by running an external decoder
 * (extractFrames), and the shot's ten header lines travel through writeHeader and read. Objects
 * are cut out with segment() on one frame and then followed frame by frame with track(). Those
 * calls share last_gray_map, clrpalette, bgregs and next_rid, so they must run in frame order on
 * one instance. Region work runs inside each object mask through rg_segment, then rg_track, then
 * rg_merge.
 */
package db;

import feature.AffineModel;
import feature.EdgeMap;
import feature.OpticalFlow;
import feature.RegionInfo;
import feature.Segment;

import image.ImageData;
import image.ImageIO;
import image.ImageProc;
import image.Mask;
import image.PubFunc;
import image.Sortable;
import image.XPolygon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Shots are ordered for Sortable by compare(). Its key depends on the static sort_method, so one
 * assignment switches the ordering of every shot at once.
 */
public class VideoShot extends java.awt.Component implements Sortable {
    /**
     * Static and shared by all instances, so changing it affects every compare() call made from
     * then on.
     */
    public static int sort_method = 0; // 0: sort by shot id; otherwise sort by distance.
    /**
     * Names of entries inside a shot's directory db_path/sid. FRM is the frames subdirectory, SMT
     * a subdirectory searched first for smoothed masks, OBJ and REG the binary object and region
     * files, and TPAR the text parameter file.
     */
    static String FRM = "frames";
    static String SMT = "temporal";
    static String OBJ = "objects";
    static String TPAR = "para";
    static String REG = "regions";
    /**
     * The two feature files are read only by loadObjectFeature. OBJ_JPEG prefixes the per-frame
     * JPEG name that getVO prefers over building an image from the mask.
     */
    public static String REG_FEAT = "reg_features";
    public static String OBJ_FEAT = "obj_features";
    public static String OBJ_JPEG = "obj";

    /**
     * Names the shot's directory under db_path, so every path built here depends on it; -1 until a
     * constructor or read() sets it.
     */
    private int sid=-1;
    /**
     * Id counters that only increase. next_oid is consumed by addObject; next_rid is passed into
     * each Segment and replaced by seg.nextID(). Both are saved in the header so ids stay unique
     * after a reload.
     */
    private int next_oid=1, next_rid=1;
    /**
     * Keyed by Integer oid and Integer rid. After loadObjects or segmentation the values are
     * VideoObject and VideoRegion; after loadObjectFeature they are ObjectFeature and
     * RegionFeature, and the getters cast to whichever they expect.
     */
    private Hashtable objs, regs;
    /**
     * Segmentation results for the background, a Vector per object id. segment() and track() set
     * an object's entry, and track() reads it on the next frame. A fresh shot has none, so
     * segment() must run before track().
     */
    private Hashtable bgregs = new Hashtable(); // temporal region segmentation results in background.
                                  // only kept when doing object segmentation.
    private String videofile;
    /**
     * inputFrames sets duration to 100 times the frame count over 30, so 90 frames give 300;
     * clip() rescales both values from the duration per frame.
     */
    private int start_time, duration;
    /**
     * start_frame is the absolute number of relative frame 0. Public methods take a relative index
     * n and add start_frame to build file names and to key object and region data.
     */
    private int start_frame, frame_num;
    /**
     * Stay -1 until frames are loaded or a header is read.
     */
    private int width=-1, height=-1;

    // object segmentation parameters
    private float thresh = 12; // segmentation parameters
    private float sm = 1;
    private float mthresh = 5;
    private float buffer_zone = 2;
    private int quan_level = 64;
    private int dt_rate = 6;
    /**
     * Color weights for object segmentation. The constructors that load frames set all three to 1,
     * and read() loads them from the parameter file or falls back to 1.
     */
    private float clrw[] = new float[3]; // clr weight
    /**
     * Full-frame intensity map of frame i+1, saved whenever motion is estimated. The next track or
     * rg_track call uses it as its current frame's map instead of the one from disk.
     */
    private float[][] last_gray_map = null; // previous gray map

    // region segmentation parameters
    private float rg_thresh = 18; // segmentation parameters
    private float rg_mthresh = 10; // motion threshold
    private int rg_quan_level = 48;
    private float rg_clrw[] = {1, 1, 1}; // clr weight for region
    /**
     * rg_merge limits: merge_size applies to a region's pixel count at its first frame, and
     * merge_len to the number of frames it spans.
     */
    private int merge_size = 48;
    private int merge_len = 20; // merging threshold

    /**
     * Built by segment() or rg_segment() from the cropped frame. track() and rg_track() only
     * quantize with it, so a segment call on this instance must come first.
     */
    private float[][] clrpalette = null; // color palette

    /**
     * Sort key when sort_method is nonzero; randomize() places it in the range 100000 to 110000.
     */
    public float distance = 100000;

    /**
     * Decodes the shot's frame range from videofile into db_path/sid/frames. extractFrames reads
     * sid, start_time and duration, so they are assigned before it runs.
     */
    public VideoShot(String videofile, int start_time, int duration, String db_path, int sid) {
        objs = new Hashtable();
        regs = new Hashtable();
	this.videofile = videofile;
	this.start_time = start_time;
	this.duration = duration;
        this.sid = sid;

	// add frames
	extractFrames(db_path);
        clrw[0] = clrw[1] = clrw[2] = 1;
    }

    /**
     * Copies already extracted frames from path; start, length and size are derived from the
     * numbers in the file names.
     */
    public VideoShot(String db_path, int sid, // create from the frames in db_path/sid
                     String path // directory containing the frames
                     ) throws IOException {
        objs = new Hashtable();
        regs = new Hashtable();
        videofile = "-UNKNOWN-";
        this.sid = sid;
        clrw[0] = clrw[1] = clrw[2] = 1;
        // add frames
        inputFrames(db_path, path);
    }

    /**
     * Restores a shot from its header lines and its parameter file; objects and regions stay empty
     * until loadObjects or loadObjectFeature runs.
     */
    public VideoShot(BufferedReader in, String db_path) throws IOException {
        objs = new Hashtable();
        regs = new Hashtable();
        read(in, db_path);
    }

    /**
     * Bare shot with only an id; frame range, size and color weights keep their field defaults.
     */
    public VideoShot(int sid) {
        objs = new Hashtable();
        regs = new Hashtable();
        this.sid = sid;
    }

    /**
     * Copies every file in path whose name contains a digit into frames/f<digits>.ppm byte for
     * byte. It tracks the lowest and highest number seen, then sets start_frame, frame_num and
     * duration and reads the first frame for width and height. It throws IOException when the
     * frames directory cannot exist or no file name has a digit.
     */
    public void inputFrames(String db_path, String path) throws IOException {
	String dir = db_path + java.io.File.separator + String.valueOf(sid);
	String frmdir = dir + java.io.File.separator + FRM;
	File f = new File(dir);
	File ff = new File(frmdir);
	File f0 = new File(path);
	String[] files_list;
        int frame, count=0;
        int s_frame = 999999, e_frame = -1;

        // The result of mkdir is not checked here; if it fails, the frames directory below cannot
        // be made either, and that check throws.
        if(!f.isDirectory()) {
            f.mkdir();
        }
	if(!ff.isDirectory()) {
	    // A plain file already at that path, or a failed mkdir, aborts the import.
	    if (ff.exists() || !ff.mkdir()) {
		System.err.println(frmdir+" not exist !");
                throw(new IOException("Add Shot fail: "+frmdir));
            }
	}

        files_list = f0.list();

        for(count=0; count<files_list.length; count++) {
            byte[] cc = files_list[count].getBytes();
            int j, idx1, idx2;
            // find the last run of digits in the file name
            for(idx1=0,idx2=-1,j=cc.length; j>0; j--) {
                if(idx2==-1 && (cc[j-1]=='0' || cc[j-1]=='1' || cc[j-1]=='2' ||
                                cc[j-1]=='3' || cc[j-1]=='4' || cc[j-1]=='5' ||
                                cc[j-1]=='6' || cc[j-1]=='7' || cc[j-1]=='8' ||
                                cc[j-1]=='9')) {
                    idx2 = j-1;
                } else if(idx2>=0) {
                    if(cc[j-1]=='0' || cc[j-1]=='1' || cc[j-1]=='2' ||
                       cc[j-1]=='3' || cc[j-1]=='4' || cc[j-1]=='5' ||
                       cc[j-1]=='6' || cc[j-1]=='7' || cc[j-1]=='8' ||
                       cc[j-1]=='9') {

                    } else {
                        idx1 = j;
                        break;
                    }
                }
            }
            // A name without digits leaves idx2 at -1, which is below idx1 (at least 0), so the
            // file is skipped.
            if(idx2>=idx1) { // the file can be a frame.
                // The output name keeps the digits as written, leading zeros included, while frame
                // holds the parsed value used for the range.
                String frame_s = new String(cc, idx1, idx2-idx1+1);
                frame = Integer.parseInt(frame_s);
                if(frame<s_frame) s_frame = frame;
                if(frame>e_frame) e_frame = frame;
                File file1 = new File(f0, files_list[count]);
                // The whole file is read into one buffer sized by its length and written out
                // unchanged; no image decoding happens here.
                int len = (int)file1.length();
                try {
                    byte[] buffer = new byte[len];
                    try (FileInputStream fin = new FileInputStream(file1)) {
                        fin.read(buffer);
                    }
                    try (FileOutputStream fout = new FileOutputStream(frmdir +
                            java.io.File.separator + "f" +
                            frame_s + ".ppm")) {
                        fout.write(buffer);
                    }
                    System.err.print(frame_s+"\r");
                } catch(java.io.IOException e) {
                    System.err.println("error!");
                }
            }
        }
        System.err.println("");
        // The sentinels change only when at least one name had digits.
        if(s_frame!=999999 && e_frame!=-1) {
            // For files numbered 5 to 94, frame_num is 90 and duration is (int)(100*90/30) = 300.
            duration = ((int)(100.0*(e_frame-s_frame+1)/30.0));
            start_time = 0;
            start_frame = s_frame;
            frame_num = e_frame-s_frame+1;
            // Relative frame 0 is the lowest number found, so width and height come from that file
            // through getImageData.
            ImageData img = getImageData(0, db_path);
            width = img.col();
            height = img.row();
        } else {
            System.err.println(frmdir+" does not contain frame files !");
            throw(new IOException("Add Shot fail: "+frmdir));
        }
    }

    /**
     * Runs the external decoder over start_time to start_time+duration and writes frames as
     * frames/f<number>. It then takes width, height and the first and last frame numbers from the
     * decoder's standard output. If the shot directory cannot be made it returns without touching
     * any field, and an IOException is only printed.
     */
    public void extractFrames(String db_path) {
	String dir = db_path + java.io.File.separator + String.valueOf(sid);
	String frmdir = dir + java.io.File.separator + FRM;
	File f = new File(dir);
	File ff;

        if(!f.isDirectory()) {
            if (f.exists() ||
                !f.mkdir()) {
                return;
            }
        }
	ff = new File(frmdir);
	if(!ff.isDirectory()) {
	    ff.mkdir();
	}

        try {
            // The decoder is started from a path relative to the working directory, and its output
            // file pattern puts frames in frmdir.
            Process child = Runtime.getRuntime().exec(new String[] {
                    "mpeg2dec" + java.io.File.separator + "mpeg2dec",
                    "-q", "-o3", "-g1",
                    "-b" + start_time,
                    "-e" + (start_time+duration),
                    videofile,
                    frmdir + java.io.File.separator + "f%d" });
            InputStreamReader infeed = new InputStreamReader( child.getInputStream());
            StreamTokenizer intokens = new StreamTokenizer(infeed);
            // StreamTokenizer parses numeric tokens into nval. The four values must arrive in the
            // order width, height, first frame and last frame.
            intokens.nextToken();
            width = (int)intokens.nval;
            intokens.nextToken();
            height = (int)intokens.nval;
            intokens.nextToken();
            start_frame = (int)intokens.nval;
            intokens.nextToken();
            // The range is inclusive, so first 120 and last 239 give frame_num = 120.
            frame_num = (int)intokens.nval-start_frame+1;

            System.err.println("Start frame="+String.valueOf(start_frame));
            System.err.println("End frame="+String.valueOf(start_frame+frame_num-1));
            infeed.close();

        } catch(java.io.IOException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Starts the decoder on the shot's frame range and returns at once; nothing waits for the
     * process or reads its output. Unlike extractFrames, the range bounds passed here are frame
     * numbers, not start_time.
     */
    public void play() {
        try {
            Runtime.getRuntime().exec(new String[] {
                    "mpeg2dec" + java.io.File.separator + "mpeg2dec",
                    "-q", "-o4", "-g0",
                    "-b" + start_frame,
                    "-e" + String.valueOf(start_frame+frame_num),
                    videofile });
        } catch(java.io.IOException e) {
            System.err.println(e.getMessage());
        }
    }

    public int getSID() {
        return sid;
    }

    /**
     * Object-segmentation parameters read by segment() and track(). write() saves thresh, sm,
     * mthresh, buffer_zone, quan_level, dt_rate and clrw to the parameter file.
     */
    public void setThreshold(float thresh) {
        this.thresh = thresh;
    }

    public void setQuantization(int quan_level) {
        this.quan_level = quan_level;
    }

    public void setDT(int dt_rate) {
        this.dt_rate = dt_rate;
    }

    public void setSmoothness(float sm) {
        this.sm = sm;
    }

    public void setMThreshold(float mthresh) {
        this.mthresh = mthresh;
    }

    public void setBufferZone(float buffer_zone) {
        this.buffer_zone = buffer_zone;
    }

    public void setColorWeight(float w1, float w2, float w3) {
        clrw[0] = w1;
        clrw[1] = w2;
        clrw[2] = w3;
    }

    public float getThreshold() {
        return thresh;
    }

    public int getQuantization() {
        return quan_level;
    }

    public int getDT() {
        return dt_rate;
    }

    public float getSmoothness() {
        return sm;
    }

    public float getMThreshold() {
        return mthresh;
    }

    public float getBufferZone() {
        return buffer_zone;
    }

    /**
     * Returns the field array itself, so a caller writing into it changes the weights used by
     * later segmentation.
     */
    public float[] getColorWeight() {
        return clrw;
    }

    /**
     * Region-segmentation parameters read by rg_segment() and rg_track().
     */
    public void setRGThreshold(float rg_thresh) {
        this.rg_thresh = rg_thresh;
    }

    public void setRGQuantization(int rg_quan_level) {
        this.rg_quan_level = rg_quan_level;
    }

    public void setRGMThreshold(float rg_mthresh) {
        this.rg_mthresh = rg_mthresh;
    }

    public void setRGColorWeight(float w1, float w2, float w3) {
        rg_clrw[0] = w1;
        rg_clrw[1] = w2;
        rg_clrw[2] = w3;
    }

    /**
     * Regions at or above both limits are never merged or dropped by rg_merge.
     */
    public void setMergeSize(int size) {
        merge_size = size;
    }

    public void setMergeDuration(int len) {
        merge_len = len;
    }

    /**
     * Narrows the shot to relative frames start..end inclusive and passes the new absolute range
     * to every object. Frame files on disk are left untouched.
     */
    public void clip(int start, int end) {
        // Computed from the old duration and frame_num, so it must come before either changes.
        // With duration 300 over 90 frames it is 3.333; start 10, end 39 and start_frame 100 give
        // start_frame 110, frame_num 30, start_time (int)(1+366.67) = 367 and duration 100.
        double dura_per_f = duration/(double)frame_num;
        start_frame += start;
        frame_num = end-start+1;
        start_time = (int)(1.0+start_frame*dura_per_f);
        duration = (int)(0.5+frame_num*dura_per_f);
        for(Enumeration en = objs.keys(); en.hasMoreElements();)
            ((VideoObject)objs.get(en.nextElement())).clip(start_frame, start_frame+frame_num-1);
    }

    /**
     * File.delete removes only files and empty directories, so the frame files go first, then the
     * frames directory, the object and region files, every other entry of the shot directory, and
     * finally the directory itself.
     */
    public void clear(String db_path) {
        File f, ff;
        String dir = db_path + java.io.File.separator + String.valueOf(sid) + java.io.File.separator + FRM;
        String[] files;
        f = new File(dir);
        files = f.list();
        for(int i=0; i<files.length; i++) {
            ff = new File(f, files[i]);
            ff.delete();
        }
        f.delete();
        f = new File(db_path + java.io.File.separator + String.valueOf(sid) +
                     java.io.File.separator + OBJ);
        f.delete();
        f = new File(db_path + java.io.File.separator + String.valueOf(sid) +
                     java.io.File.separator + REG);
        f.delete();
        dir = db_path + java.io.File.separator + String.valueOf(sid);
        f = new File(dir);
        files = f.list();
        for(int i=0; i<files.length; i++) {
            ff = new File(f, files[i]);
            ff.delete();
        }
        f.delete();
    }

    public String getVideoFile() {
        return videofile;
    }

    public int getStartFrame() {
	return start_frame;
    }

    public int getFrameNum() {
	return frame_num;
    }

    public int getStartTime() {
	return start_time;
    }

    public int getDuration() {
	return duration;
    }

    public int getWidth() {
	return width;
    }

    public int getHeight() {
	return height;
    }

    /**
     * Returns relative frame n scaled by scale, or null when n is out of range or the frame file
     * cannot be read.
     */
    public Image getFrame(int n, String db_path, float scale, Component cmp) {
        ImageData img = getImageData(n, db_path);
        if(img!=null)
            return img.getImage(scale);
        else
            return null;
    }

    /**
     * Loads frame n and its smoothed mask, then paints every pixel whose mask value is 0 with one
     * fixed ARGB color. The mask is indexed with the same x and y as the image. Without a mask the
     * plain frame is returned; null comes back when n is out of range or the frame is missing.
     */
    public ImageData getVOData(int n, String path) {
        if ((n<0) || (n>=frame_num))
            return null;

        ImageData image = getImageData(n, path);
        ImageData mask = getSmoothedMaskData(n, path);

        if(image!=null) {
            int xx, yy;
            if(mask!=null) {
                for(yy=0; yy<mask.row(); yy++)
                    for(xx=0; xx<mask.col(); xx++) {
                        if(mask.pg(xx, yy)==0) {
                            image.spc(xx, yy, 0xff87ceeb);
                        }
                    }
                return image;
            } else {
                return image;
            }
        } else return null;
    }

    /**
     * Prefers a prebuilt obj<absolute frame>.jpg in the shot directory and falls back to building
     * the masked frame with getVOData.
     */
    public Image getVO(int n, String db_path, float scale, Component cmp) {
        if ((n<0) || (n>=frame_num))
            return null;

        String obj_jpg_file = db_path + java.io.File.separator +
            String.valueOf(sid) + java.io.File.separator +
            OBJ_JPEG+String.valueOf(start_frame+n)+".jpg" ;
        Image jpg = ImageIO.getImage(obj_jpg_file, cmp, scale);
        if (jpg!=null) { // display jpg file if it exists.
            return jpg;
        } else {
            ImageData image = getVOData(n, db_path);
            if(image!=null)
                return image.getImage(scale);
            else return null;
        }
    }

    /**
     * Tries frames/f<absolute frame>.ppm first, then the name zero-padded to five digits. Frame 42
     * is tried as f42.ppm and then f00042.ppm; numbers with five or more digits try the same name
     * twice. Returns null for n outside 0..frame_num-1 or when both reads fail.
     */
    public ImageData getImageData(int n, String db_path) {
         if ((n<0) || (n>=frame_num))
             return null;

         String dir = String.valueOf(start_frame+n);
         String frame = db_path +java.io.File.separator+String.valueOf(sid)
             +java.io.File.separator+FRM
             +java.io.File.separator+"f"+dir+".ppm";
         ImageData img = null;
         try {
             img = new ImageData(frame);
         } catch(IOException e) {
             while(dir.length()<5)
                 dir = "0"+dir;
             frame = db_path +java.io.File.separator+String.valueOf(sid)
                 +java.io.File.separator+FRM
                 +java.io.File.separator+"f"+dir+".ppm";
             try {
                 img = new ImageData(frame);
             } catch(IOException e1) {
                 System.err.println("Can't open frame "+frame+" in shot #"+String.valueOf(sid));
                 return null;
             }
         }
         return img;
    }

    /**
     * Reads the unsmoothed mask msk<absolute frame>.pgm that segment() and track() save; null when
     * n is out of range or the file is absent.
     */
    public ImageData getMaskData(int n, String db_path) {
         if ((n<0) || (n>=frame_num))
             return null;

         String mask = db_path +java.io.File.separator+String.valueOf(sid)
             +java.io.File.separator+"msk"+String.valueOf(start_frame+n)+".pgm";
         ImageData img = null;
         try {
             img = new ImageData(mask);
         } catch(IOException e) {
             return null;
         }
         return img;
    }

    /**
     * Looks in the temporal subdirectory first and falls back to the plain mask in the shot
     * directory; null if neither can be read.
     */
    public ImageData getSmoothedMaskData(int n, String db_path) {
	if ((n<0) || (n>=frame_num))
	    return null;

	String smask = db_path +java.io.File.separator+String.valueOf(sid)
                       +java.io.File.separator+SMT
                       +java.io.File.separator+"msk"+String.valueOf(start_frame+n)+".pgm";
	String mask = db_path +java.io.File.separator+String.valueOf(sid)
                      +java.io.File.separator+"msk"+String.valueOf(start_frame+n)+".pgm";
        ImageData img;
        try {
            img = new ImageData(smask);
        } catch(IOException e1) {
            try {
                img = new ImageData(mask);
            } catch(IOException e2) {
                return null;
            }
        }
        return img;
    }

    public boolean hasRegions() {
        if(regs.size()>0)
            return true;
        else
            return false;
    }

    /**
     * Every value in regs must be a RegionFeature, as loadObjectFeature stores them. Array order
     * follows Hashtable enumeration and is not sorted by id.
     */
    public RegionFeature[] getRegionFeatures() {
        RegionFeature[] result = new RegionFeature[regs.size()];
        Enumeration en = regs.elements();
        int i = 0;
        while(en.hasMoreElements()) {
            result[i++] = (RegionFeature)en.nextElement();
        }
        return result;
    }

    /**
     * Expects VideoRegion values, as loadObjects, rg_segment and rg_track store them; order is the
     * Hashtable's.
     */
    public VideoRegion[] getRegions() {
        VideoRegion[] result = new VideoRegion[regs.size()];
        Enumeration en = regs.elements();
        int i = 0;
        while(en.hasMoreElements()) {
            result[i++] = (VideoRegion)en.nextElement();
        }
        return result;
    }

    /**
     * Expects ObjectFeature values, which loadObjectFeature puts in objs.
     */
    public ObjectFeature[] getObjectFeatures() {
        ObjectFeature[] result = new ObjectFeature[objs.size()];
        Enumeration en = objs.elements();
        int i = 0;
        while(en.hasMoreElements()) {
            result[i++] = (ObjectFeature)en.nextElement();
        }
        return result;
    }

    /**
     * Returns a fresh array of the current objects; adding or removing objects later does not
     * change it.
     */
    public VideoObject[] getObjects() {
        VideoObject[] result = new VideoObject[objs.size()];
        Enumeration en = objs.elements();
        int i = 0;
        while(en.hasMoreElements()) {
            result[i++] = (VideoObject)en.nextElement();
        }
        return result;
    }

    /**
     * i is relative and converted to an absolute frame. Only the first object that reports a
     * deletion is changed.
     */
    public void deletePolygon(Polygon pg, int i) {
        VideoObject[] vo = getObjects();
        for(int j=0; j<vo.length; j++) {
            if(vo[j].deletePolygon(pg, i+start_frame)) {
                break;
            }
        }
    }

    /**
     * The first object that gives up old_pg at this frame receives obj's full boundary in its
     * place. If no object held old_pg, obj becomes a new object starting at frame i.
     */
    public void setObject(Mask obj, int i, Polygon old_pg) {
        int j;
        boolean fl = false;
        VideoObject[] vo = getObjects();
        for(j=0; j<vo.length; j++) {
            if(vo[j].deletePolygon(old_pg, i+start_frame)) {
                fl = true;
                vo[j].addPolygon(obj.getAllBoundary(), i+start_frame);
                break;
            }
        }
        if(fl==false) addObject(obj, i);
    }

    /**
     * Each new object gets the next oid, starts at absolute frame i+start_frame and is stored
     * under that oid.
     */
    public void addObject(XPolygon obj, int i) {
        VideoObject tmp = new VideoObject(i+start_frame, new Mask(obj));
        tmp.oid = next_oid++;
        objs.put(new Integer(tmp.oid), tmp);
    }

    public void addObject(Mask obj, int i) {
        VideoObject tmp = new VideoObject(i+start_frame, obj);
        tmp.oid = next_oid++;
        objs.put(new Integer(tmp.oid), tmp);
    }

    /**
     * For each object with a bounding box at relative frame i, segments a 20-pixel-enlarged box of
     * the frame into color regions and refines them against the object's current mask. It keeps
     * the resulting background regions in bgregs for track() and estimates affine motion toward
     * frame i+1 when that frame exists. The smoothed union of the object regions is saved as
     * msk<frame>.pgm and becomes the object's mask and region set for this frame.
     */
    public void segment(int i, String db_path) {
	int rn;
        boolean[][] msk_val;
	ImageData img;
	Rectangle r;
	Dimension d;
	Point imp = null;
        String msk_name;
        Segment seg;

	System.err.println("Color threshold = "+thresh);
	System.err.println("Motion threshold = "+mthresh);
	System.err.println("Color weights = "+clrw[0]+","+clrw[1]+","+clrw[2]);

        // segment each object
	for(Enumeration en = objs.keys(); en.hasMoreElements();) {
	    VideoObject vo = (VideoObject)objs.get(en.nextElement());
	    r = vo.getBoundingBox(i+start_frame);
            if(r == null) continue; // currently, no object in this frame

	    // The frame is reloaded for each object, and the copy of frame i+1 for the flow likewise.
	    img = getImageData(i, db_path); // get current frame
	    d = new Dimension(img.col(), img.row());

	    // After growing, the box is clamped to the image. With 320 columns, x=280 and width 50
	    // become x=260 and width 90, and since 350 exceeds 320 the width is cut to 60.
	    r.grow(20, 20); // enlarge the bounding box by 20 pixels
	    if (r.x<0) r.x=0;
	    if (r.y<0) r.y=0;
	    if (r.x+r.width > img.col())
		r.width=img.col()-r.x;
	    if (r.y+r.height > img.row())
		r.height=img.row()-r.y;

            // segment in the bounding box
	    imp = new Point(r.x, r.y);
	    EdgeMap em = new EdgeMap(img.getIntensityMap(r), 0.80f);
            float[][][] affine_flow = null;
            // On the last frame there is no next frame, so no flow is computed and the affine
            // estimates below are skipped.
            if(i<frame_num-1) {
                // compute motion information
                float[][] intensity_map1 = img.getIntensityMap();
                float[][] intensity_map2 = getImageData(i+1, db_path).getIntensityMap();
                System.err.println("Motion Estimation");
                OpticalFlow of = new OpticalFlow(intensity_map1, intensity_map2, r,
                                                 8, 7, 12);
                // Keeps frame i+1's map so the following track(i+1) can use it as its current map.
                last_gray_map = intensity_map2;
                affine_flow = of.flow;
                // Flow vectors are checked against a Hessian map of frame i inside the box before
                // any affine fitting uses them.
                OpticalFlow.validate(affine_flow, ImageProc.hessianMap(intensity_map1), 16, r);
            }
	    // Luv pixels of the box are quantized to the palette built from them, then median
	    // filtered, before segmentation.
	    float[][][] data = img.getLuvImage(r);
            msk_val = null;

            // The palette is kept in clrpalette for track(); with several objects, the last
            // object's palette is the one that remains.
            clrpalette = ImageProc.palette(data, quan_level, clrw, thresh);
            ImageProc.quantize(data, clrpalette, clrw);
            data = ImageProc.medianfilter(data);

	    int dd = 60;
	    Mask om = new Mask(r);
            // The Segment sees the whole enlarged box as its allowed area (om) and numbers new
            // regions from next_rid.
            seg = new Segment(next_rid, thresh, clrw, dd, data, em, null, mthresh, om.getMask(), imp);
            rn = 0;
            data = null;
            Mask obj_msk = vo.getMask(i+start_frame);

            try {
                // Debug images go to fixed names in the working directory; each object overwrites
                // the previous one and write errors are ignored.
                seg.savePPM("tmpseg00_raw.ppm", imp);
            } catch(IOException e) {}

            // refine0 compares the regions with the object's previous mask and returns the regions
            // it treats as background. They are stored under the object's oid, and track() reads
            // them back on the next frame.
            Vector obj_bgregs = seg.refine0(obj_msk.getMask(), obj_msk.getUL(),
                                 em.map, obj_msk.getUL(), 0.3f, 0.90f, 300, dt_rate);
            bgregs.put(new Integer(vo.oid), obj_bgregs);

            em = null;

            try {
                seg.savePPM("tmpseg00.ppm", imp);
            } catch(IOException e) {}

            // Advancing next_rid past every id this Segment used keeps region ids unique across
            // objects and frames.
            next_rid = seg.nextID();

	    RegionInfo[] ari = seg.getRegions();
            // rr keeps the tight box of the object regions, while r, a second reference to the
            // same box, is grown by 20 and clamped to the frame size d. It is then handed to
            // Segment.eliminate with the background regions.
            Rectangle rr = RegionInfo.getBoundingBox(ari);
            Point imp2 = new Point(rr.x, rr.y);
            r = rr;
            rr = new Rectangle(r);
            r.grow(20, 20); // enlarge the bounding box by 20 pixels
            if (r.x<0) r.x=0;
            if (r.y<0) r.y=0;
            if (r.x+r.width > d.width)
                r.width=d.width-r.x;
            if (r.y+r.height > d.height)
                r.height=d.height-r.y;
            Segment.eliminate(obj_bgregs, r);

            // Every object region and every kept background region gets an affine model fitted to
            // the flow, with imp as the origin of the flow field.
            if(affine_flow!=null) {
                for(rn=0; rn<ari.length; rn++) {
                    RegionInfo tri = ari[rn];
                    tri.feat2 = AffineModel.affineEstimate(affine_flow, imp, tri.mask, tri.ul, false);
                }
                RegionInfo bgri;
                Enumeration en1 = obj_bgregs.elements();
                while(en1.hasMoreElements()) {
                    bgri = (RegionInfo)en1.nextElement();
                    bgri.feat2 = AffineModel.affineEstimate(affine_flow, imp, bgri.mask, bgri.ul, false);
                }
                affine_flow = null;
            }

            // The 3-pixel margin gives the smoothing room, and imp2 is the saved mask's origin.
            rr.grow(3, 3);
            imp2 = new Point(rr.x, rr.y);
            // smooth the object mask: dilation, erosion, dilation
            msk_val = RegionInfo.getMask(ari, rr);
            // With sm = 1 the radii are 2, 3 and 1; 2 + 1 equals 3, so the growth and the
            // shrinkage balance.
            msk_val = ImageProc.dilation(msk_val, sm+1.0f);
            msk_val = ImageProc.erosion(msk_val, sm+1.0f+sm);
            msk_val = ImageProc.dilation(msk_val, sm);

            msk_name = db_path+java.io.File.separator+String.valueOf(sid)
                +java.io.File.separator;
            msk_name += "msk"+String.valueOf(i+start_frame)+".pgm";
	    // The mask is saved with the full frame dimensions d and placed at imp2.
	    Mask.savePGM(msk_name, msk_val, imp2, d);

            // The object's mask at this frame is replaced, and its regions are cleared and rebuilt
            // from ari with each region's color, pixel count, affine model and neighbor list.
            vo.setMask(i+start_frame, new Mask(msk_val, imp2));

            vo.removeAllRegions();
            for(rn=0; rn<ari.length; rn++) {
                vo.addRegion(ari[rn].id, i+start_frame, ari[rn].mask,
                             ari[rn].ul, ari[rn].feat1, ari[rn].pixelnum,
                             ari[rn].feat2, ari[rn].getConnectList()
                             );
            }
        }
    }

    /**
     * Follows each object from frame i-1 to frame i. Its previous regions and stored background
     * regions are shifted by their affine motion, resegmented with the carried palette and
     * buffered around the moved object, then merged. The result becomes the object's mask and
     * regions for frame i. Frame 0 has no predecessor and returns at once.
     */
    public void track(int i, String db_path) {
	if (i==0)
	    return;

	Rectangle r;
	RegionInfo[] ri;
	int j;
	boolean[][] pre_mask;
	ImageData img;
	Dimension d;
	Point imp = null;

	// This frame's gray map, saved by the step before; every object reads it, while
	// last_gray_map moves on to the next frame's map.
	float[][] gray_map = last_gray_map;
	for(Enumeration en = objs.keys(); en.hasMoreElements();) {
	    VideoObject vo = (VideoObject)objs.get(en.nextElement());
	    System.err.println("Frame: "+i);
	    VideoRegion[] vrs = vo.getRegions();
	    if(vrs==null || vrs.length == 0)
                continue; // no regions in the last frame

	    // recover regions
	    Vector vri = new Vector();
	    // Regions present at the previous frame are rebuilt with mask, position, colour and
	    // motion, tagged as object regions.
	    for(j=0; j<vrs.length; j++) {
		// Only regions that exist at the previous frame take part; getMask returning null leaves a
		// region out.
		pre_mask = vrs[j].getMask(i-1+start_frame);
		if(pre_mask != null) {
		    RegionInfo tmp = new RegionInfo(vrs[j].rid, vrs[j].getMeanColor(i-1+start_frame), 1, 1);
                    tmp.feat2 = vrs[j].getAffine(i-1+start_frame);
                    tmp.pixelnum = vrs[j].getPixelNumber(i-1+start_frame);
		    tmp.ul = vrs[j].getUL(i-1+start_frame);
		    // lr is derived from the mask size: a mask of 30 rows by 40 columns at ul (10,20)
		    // gives lr (49,49).
		    tmp.lr = new Point(tmp.ul.x+pre_mask[0].length-1, tmp.ul.y+pre_mask.length-1);
		    tmp.mask = pre_mask;
		    tmp.tag = Segment.FG_REG;
		    vri.addElement(tmp);
		}
	    }
	    ri = new RegionInfo[vri.size()];
	    vri.copyInto(ri);
            // fg_ri holds the same RegionInfo objects as the later ri, so the motion compensation
            // below moves them too, but it never gains the background regions.
            RegionInfo[] fg_ri = ri; // object regions only, without temporal regions

            // handle previous temporal regions
            Vector obj_bgregs = (Vector)bgregs.get(new Integer(vo.oid));
            Enumeration en1 = obj_bgregs.elements();
            RegionInfo bgri;
            bgri = null;
            while(en1.hasMoreElements()) {
                bgri = (RegionInfo)en1.nextElement();
                // Background regions carried over from the previous step.
                bgri.tag = Segment.BG_REG; // temporal
                vri.addElement(bgri);
            }
            // ri is rebuilt because the first array was sized before the background regions were
            // appended.
            ri = new RegionInfo[vri.size()];
            vri.copyInto(ri);
            bgri = null;

            img = getImageData(i, db_path);
	    d = new Dimension(img.col(),img.row());

            // compensate all previous connected regions
            for(RegionInfo ppri : ri) {
                boolean[][] cmask = null;
                // Regions over 100 pixels get the full affine warp; smaller ones only shift by the
                // rounded translation terms, so feat2[6] = 2.6 moves a mask by 3 pixels. A region
                // with no pixels, or a null result, keeps its old mask.
                if(ppri.pixelnum>0) { // compensate the mask according to affine motion parameters
                    if(ppri.pixelnum>100)
                        cmask = AffineModel.compensate(ppri.mask, ppri.ul, ppri.feat2, d);
                    else
                        cmask = AffineModel.translate(ppri.mask, ppri.ul,
                                                      Math.round(ppri.feat2[6]), Math.round(ppri.feat2[7]), d);
                }
                if(cmask!=null) {
                    ppri.mask = cmask;
                    // lr is recomputed from the new mask's size measured from ul.
                    ppri.lr.x = ppri.ul.x+cmask[0].length-1;
                    ppri.lr.y = ppri.ul.y+cmask.length-1;
                }
            }

	    // The search box covers every compensated region, background regions included.
	    r = RegionInfo.getBoundingBox(ri);

	    r.grow(20, 20); // enlarge the bounding box by 20 pixels
	    if (r.x<0) r.x=0;
	    if (r.y<0) r.y=0;

	    if (r.x+r.width > d.width)
		r.width=d.width-r.x;
	    if (r.y+r.height > d.height)
		r.height=d.height-r.y;

	    imp = new Point(r.x, r.y);

	    EdgeMap em = new EdgeMap(img.getIntensityMap(r),0.80f);

            float[][][] affine_flow = null;
            if(i<frame_num-1) {
                // compute motion information
                float[][] intensity_map1 = img.getIntensityMap();
                float[][] intensity_map2 = getImageData(i+1, db_path).getIntensityMap();
                OpticalFlow of;

                System.err.println("Motion Estimation");
                if(gray_map!=null) intensity_map1 = gray_map;
                of = new OpticalFlow(intensity_map1, intensity_map2, r,
                                     8, 7, 12);
                last_gray_map = intensity_map2;

                intensity_map1 = null;
                intensity_map2 = null;
                affine_flow = of.flow;
            }

	    float[][][] data = img.getLuvImage(r);
            // No new palette is built here; the one left in clrpalette by segment() is reused.
            ImageProc.quantize(data, clrpalette, clrw);
            data = ImageProc.medianfilter(data);

	    Mask om = new Mask(r);
            // The Segment is seeded with the compensated regions ri, so it continues the previous
            // frame's labels instead of starting fresh.
            Segment seg = new Segment(next_rid, thresh, clrw, 60,
                                      data, em, ri, om.getMask(), null, mthresh, imp, true,
                                      1.0f, true
                                      );

            // The buffer box is grown on a copy, at least 2 pixels: buffer_zone 2.6 rounds to 3,
            // while 1.5 still gives 2.
            r = new Rectangle(r);
            if(buffer_zone>2.0f)
                r.grow(Math.round(buffer_zone), Math.round(buffer_zone));
            else
                r.grow(2, 2);
            Point mg_imp = new Point(r.x, r.y);
            // Only fg_ri is used, so background regions do not widen the area in which the object
            // may grow.
            boolean[][] rmask = RegionInfo.getCloseOpenMask(fg_ri, r, 2.0f, 0);
            // With buffer_zone 2 and dt_rate 6, refine gets 8.
            int dd = (int)buffer_zone+dt_rate;
	    // refine returns the new background regions, which replace this object's entry in bgregs
	    // for the next frame.
	    obj_bgregs = seg.refine(ImageProc.dilation(rmask, buffer_zone),
                                mg_imp, em.map, imp, 0.3f, 0.70f, dd);
	    bgregs.put(new Integer(vo.oid), obj_bgregs);
	    // Object regions are merged under the color threshold before the id counter is read back.
	    seg.mergeFG(thresh, next_rid);
            next_rid = seg.nextID();
	    ri = seg.getRegions();

	    data = null;

	    System.err.println("");

	    // rr keeps the tight box of the merged regions for the mask, while r is enlarged to prune
	    // the background regions.
	    r = RegionInfo.getBoundingBox(ri);
            Rectangle rr = new Rectangle(r);

	    r.grow(20, 20); // enlarge the bounding box by 20 pixels
	    if (r.x<0) r.x=0;
	    if (r.y<0) r.y=0;

	    if (r.x+r.width > d.width)
		r.width=d.width-r.x;
	    if (r.y+r.height > d.height)
		r.height=d.height-r.y;

	    Segment.eliminate(obj_bgregs, r);

            // The affine models fitted here are what the next track call uses for compensation.
            if(affine_flow!=null) { // optical flow is available
                for(RegionInfo tri : ri) {
                    tri.feat2 = AffineModel.affineEstimate(affine_flow, imp, tri.mask, tri.ul, false);
                }
                en1 = obj_bgregs.elements();
                while(en1.hasMoreElements()) {
                    bgri = (RegionInfo)en1.nextElement();
                    bgri.feat2 = AffineModel.affineEstimate(affine_flow, imp, bgri.mask, bgri.ul, false);
                }
                affine_flow = null;
            }
            rr.grow(3, 3);
            imp = new Point(rr.x, rr.y);

            // smooth the object mask: dilation, erosion, dilation
            boolean[][] msk_val = RegionInfo.getMask(ri, rr);
            msk_val = ImageProc.dilation(msk_val, sm+1.0f);
            msk_val = ImageProc.erosion(msk_val, sm+1.0f+sm);
            msk_val = ImageProc.dilation(msk_val, sm);

            String msk_name = "msk"+String.valueOf(i+start_frame)+".pgm";
            String sid_dir = db_path+java.io.File.separator+String.valueOf(sid)
                +java.io.File.separator;

            // vo.addMask receives a mask rebuilt from the outer boundary. The saved file uses that
            // rebuilt mask only when inner boundaries exist; otherwise the smoothed mask is saved
            // as is.
            Mask mk = new Mask(msk_val, imp);
            vo.addMask(i+start_frame, new Mask(mk.getOutBoundary()));
            if(mk.getInBoundary().length>0) {
                mk = new Mask(mk.getOutBoundary());
                Mask.savePGM(sid_dir+msk_name, mk.getMask(), mk.getUL(), d);
            } else {
                Mask.savePGM(sid_dir+msk_name, msk_val, imp, d);
            }

	    // The object's regions are replaced with this frame's result, which is what track(i+1)
	    // reads as frame i.
	    vo.removeAllRegions();

            msk_val = null;
            mk = null;
            sid_dir = msk_name = null;

	    for(j=0; j<ri.length; j++) {
		vo.addRegion(ri[j].id, i+start_frame, ri[j].mask,
			     ri[j].ul, ri[j].feat1, ri[j].pixelnum,
                             ri[j].feat2, ri[j].getConnectList());
	    }
	}
    }

    /**
     * Ten lines in the exact order read() parses them; any change must be made in both methods.
     */
    public void writeHeader(PrintWriter st) throws IOException {
	st.println(sid);
	st.println(videofile);
	st.println(start_time);
	st.println(duration);
	st.println(start_frame);
	st.println(frame_num);
        st.println(width);
        st.println(height);
	st.println(next_oid);
	st.println(next_rid);
    }

    /**
     * Writes the region file and the object file, each an int count followed by one record per
     * entry, but only when the table is non-empty. The parameter file is always written.
     */
    public void write(String path) throws IOException {
        if(regs.size()>0) {
            String out_path = path + java.io.File.separator + String.valueOf(sid)
                + java.io.File.separator + REG;
            try (FileOutputStream fout1 = new FileOutputStream(out_path)) {
                DataOutputStream out1 = new DataOutputStream(fout1);
                out1.writeInt(regs.size());
                for(Enumeration vrs = regs.elements(); vrs.hasMoreElements();) {
                    ((VideoRegion)vrs.nextElement()).write(out1);
                }
            }
        }

	if(objs.size()>0) {
            String out_path = path + java.io.File.separator + String.valueOf(sid)
                + java.io.File.separator + OBJ;
            try (FileOutputStream fout2 = new FileOutputStream(out_path)) {
                DataOutputStream out2 = new DataOutputStream(fout2);
                out2.writeInt(objs.size());
                for(Enumeration vos = objs.elements(); vos.hasMoreElements();) {
                    ((VideoObject)vos.nextElement()).write(out2);
                }
            }
        }

        String out_path1 = path + java.io.File.separator + String.valueOf(sid)
            + java.io.File.separator + TPAR;
        // Nine lines in the order read() expects: the six scalar parameters and then the three
        // color weights.
        FileOutputStream fout3 = new FileOutputStream(out_path1);
        PrintWriter out3 = new PrintWriter(fout3);
        out3.println(thresh);
        out3.println(sm);
        out3.println(mthresh);
        out3.println(buffer_zone);
        out3.println(quan_level);
        out3.println(dt_rate);
        out3.println(clrw[0]);
        out3.println(clrw[1]);
        out3.println(clrw[2]);
        out3.close();
    }

    /**
     * Parses the ten header lines, empties both tables and loads the parameter file. If that file
     * is missing, only the color weights are reset to 1 and the other parameters keep their
     * current values; a malformed number throws NumberFormatException.
     */
    public void read(BufferedReader in, String path) throws IOException {
	sid = Integer.parseInt(in.readLine());
	videofile = in.readLine();
	start_time = Integer.parseInt(in.readLine());
	duration = Integer.parseInt(in.readLine());
	start_frame = Integer.parseInt(in.readLine());
	frame_num = Integer.parseInt(in.readLine());
        width = Integer.parseInt(in.readLine());
        height = Integer.parseInt(in.readLine());
	next_oid = Integer.parseInt(in.readLine());
	next_rid = Integer.parseInt(in.readLine());

        // Objects and regions are not part of the header and must be loaded afterwards with
        // loadObjects or loadObjectFeature.
        regs.clear();
        objs.clear();

        try {
            String tpar_path = path + java.io.File.separator + String.valueOf(sid)
                + java.io.File.separator + TPAR;
            BufferedReader in1 = new BufferedReader(new FileReader(tpar_path));
            thresh = Float.valueOf(in1.readLine()).floatValue();
            sm = Float.valueOf(in1.readLine()).floatValue();
            mthresh = Float.valueOf(in1.readLine()).floatValue();
            buffer_zone = Float.valueOf(in1.readLine()).floatValue();
            quan_level = Integer.valueOf(in1.readLine()).intValue();
            dt_rate = Integer.valueOf(in1.readLine()).intValue();
            clrw[0] = Float.valueOf(in1.readLine()).floatValue();
            clrw[1] = Float.valueOf(in1.readLine()).floatValue();
            clrw[2] = Float.valueOf(in1.readLine()).floatValue();
            in1.close();
        } catch(FileNotFoundException e1) {
            clrw[0] = clrw[1] = clrw[2] = 1;
        }
    }

    /**
     * Loads regions first, when asked, because each VideoObject is built with the region table
     * passed in. An IOException part way through a file stops reading it silently and keeps the
     * entries already read; a missing file leaves that table empty.
     */
    public void loadObjects(String path, boolean reg_included) throws IOException {
        int i, n;

	System.err.print("Load Shot "+sid+"-> ");
        regs.clear();
        if(reg_included) {
            String in_path = path + java.io.File.separator + String.valueOf(sid)
                + java.io.File.separator + REG;
            try (FileInputStream fin1 = new FileInputStream(in_path)) {
                DataInputStream in1 = new DataInputStream(fin1);
                n = in1.readInt();
                System.err.print("Regions");
                for(i=0; i<n; i++) {
                    VideoRegion vr = new VideoRegion(in1, true);
                    regs.put(new Integer(vr.rid), vr);
                    System.err.print(".");
                }
                System.err.print(n+"; ");
            } catch(IOException e0) {}
        }

        objs.clear();
        String in_path = path + java.io.File.separator + String.valueOf(sid)
            + java.io.File.separator + OBJ;
        try (FileInputStream fin2 = new FileInputStream(in_path)) {
            DataInputStream in2 = new DataInputStream(fin2);
            n = in2.readInt();
	    System.err.print("Objects");

            for(i=0; i<n; i++) {
                VideoObject vr = new VideoObject(in2, regs, true);
                objs.put(new Integer(vr.oid), vr);
                System.err.print(".");
            }
            System.err.println(n);
        } catch(IOException e1) {
            System.err.println("");
        }
    }

    /**
     * Loads region features first, because ObjectFeature is built with the region table passed in.
     * Missing or truncated files leave the tables empty or partly filled without an error.
     */
    public void loadObjectFeature(String path) throws IOException {
        int i, n;
        regs.clear();

        String reg_path = path + java.io.File.separator + String.valueOf(sid)
            + java.io.File.separator + REG_FEAT;
        try (FileInputStream fin0 = new FileInputStream(reg_path)) {
            DataInputStream in0 = new DataInputStream(fin0);
            n = in0.readInt();
            for(i=0; i<n; i++) {
                RegionFeature rf = new RegionFeature(in0);
                regs.put(new Integer(rf.rid), rf);
            }
        } catch(IOException e0) {}

        objs.clear();
        String out_path = path + java.io.File.separator + String.valueOf(sid)
            + java.io.File.separator + OBJ_FEAT;
        try (FileInputStream fin = new FileInputStream(out_path)) {
            DataInputStream in = new DataInputStream(fin);
            n = in.readInt();

            for(i=0; i<n; i++) {
                ObjectFeature of = new ObjectFeature(in, regs);
                objs.put(new Integer(of.oid), of);
            }
        } catch(IOException e2) {
        }
    }

    public void releaseObjects() {
        objs.clear();
        regs.clear();
    }

    /**
     * Rebuilds every object's regions at relative frame i from scratch, segmenting only inside the
     * object's own mask with the rg_ parameters. New regions go both into their object and into
     * regs under their rid.
     */
    public void rg_segment(int i, String db_path) {
	int rn;
	ImageData img;
	Rectangle r;
	Dimension d;
	Point imp = null;
        Segment seg;

	System.err.println("Color threshold = "+rg_thresh);
	System.err.println("Motion threshold = "+rg_mthresh);
	System.err.println("Color weights = "+rg_clrw[0]+","+rg_clrw[1]+","+rg_clrw[2]);

        regs.clear();

        // segment each object
	for(Enumeration en = objs.keys(); en.hasMoreElements();) {
	    VideoObject vo = (VideoObject)objs.get(en.nextElement());
            // Regions are removed before the mask check, so an object with no mask at this frame
            // also ends up with none.
            vo.removeAllRegions();
            Mask obj_msk = vo.getMask(i+start_frame);
            if(obj_msk == null) continue; // currently, no mask in this frame

	    // Unlike segment(), the box is not enlarged; it is exactly the mask's bounding box.
	    r = obj_msk.getBoundingBox();
	    img = getImageData(i, db_path); // get current frame
	    d = new Dimension(img.col(), img.row());

            // segment in the bounding box
	    imp = new Point(r.x, r.y);
	    EdgeMap em = new EdgeMap(img.getIntensityMap(r), 0.80f);

            float[][][] affine_flow = null;
            if(i<frame_num-1) {
                // compute motion information
                float[][] intensity_map1 = img.getIntensityMap();
                float[][] intensity_map2 = getImageData(i+1, db_path).getIntensityMap();
                System.err.println("Motion Estimation");
                OpticalFlow of = new OpticalFlow(intensity_map1, intensity_map2, r,
                                                 8, 7, 12);
                last_gray_map = intensity_map2;
                affine_flow = of.flow;
            }
	    float[][][] data = img.getLuvImage(r);

            // Replaces clrpalette with a palette built from the region parameters, which rg_track
            // then reuses.
            clrpalette = ImageProc.palette(data, rg_quan_level, rg_clrw, rg_thresh);
            ImageProc.quantize(data, clrpalette, rg_clrw);
            data = ImageProc.medianfilter(data);

	    int dd = 60;
            // The object mask limits the Segment, so regions cannot spill outside the object.
            seg = new Segment(next_rid, rg_thresh, rg_clrw, dd, data, em, null, rg_mthresh, obj_msk.getMask(), imp);
            rn = 0;
            data = null;

            try {
                seg.savePPM("tmpreg00.ppm", imp);
            } catch(IOException e) {}

            next_rid = seg.nextID();
            RegionInfo[] ari = seg.getRegions();

            if(affine_flow!=null) {
                for(rn=0; rn<ari.length; rn++) {
                    RegionInfo tri = ari[rn];
                    tri.feat2 = AffineModel.affineEstimate(affine_flow, imp, tri.mask, tri.ul, false);
                }
            }

            for(rn=0; rn<ari.length; rn++) {
                VideoRegion vnew = vo.addRegion(ari[rn].id, i+start_frame, ari[rn].mask,
                                                ari[rn].ul, ari[rn].feat1, ari[rn].pixelnum,
                                                ari[rn].feat2, ari[rn].getConnectList()
                                                );
                // Only regions that addRegion actually creates are indexed in regs.
                if(vnew!=null) regs.put(new Integer(vnew.rid), vnew);
            }
            System.err.println("Create new regions: "+ari.length);
        }
    }

    /**
     * Follows the regions found by rg_segment from frame i-1 to frame i inside each object's mask
     * at frame i, so track() must already have produced that mask. Unlike track(), no background
     * regions are carried and no buffer refinement is done.
     */
    public void rg_track(int i, String db_path) {
	if (i==0)
	    return;

	Rectangle r;
	RegionInfo[] ri;
	int j;
	boolean[][] pre_mask;
	ImageData img;
	Dimension d;
	Point imp = null;

	float[][] gray_map = last_gray_map; // this frame's map, saved by the step before
	for(Enumeration en = objs.keys(); en.hasMoreElements();) {
	    VideoObject vo = (VideoObject)objs.get(en.nextElement());
            Mask obj_msk = vo.getMask(i+start_frame);
            if(obj_msk == null) continue; // currently, no mask in this frame
	    System.err.println("Frame: "+i);
	    VideoRegion[] vrs = vo.getRegions();
	    if(vrs==null || vrs.length == 0) {
                continue; // no regions in the last frame
            }

	    // recover regions
	    Vector vri = new Vector();
	    // Previous-frame regions are rebuilt as object regions and then moved by their affine
	    // motion, the same way track() does it.
	    for(j=0; j<vrs.length; j++) {
		pre_mask = vrs[j].getMask(i-1+start_frame);
		if(pre_mask != null) {
		    RegionInfo tmp = new RegionInfo(vrs[j].rid, vrs[j].getMeanColor(i-1+start_frame), 1, 1);
                    tmp.feat2 = vrs[j].getAffine(i-1+start_frame);
                    tmp.pixelnum = vrs[j].getPixelNumber(i-1+start_frame);
		    tmp.ul = vrs[j].getUL(i-1+start_frame);
		    tmp.lr = new Point(tmp.ul.x+pre_mask[0].length-1, tmp.ul.y+pre_mask.length-1);
		    tmp.mask = pre_mask;
		    tmp.tag = Segment.FG_REG;
		    vri.addElement(tmp);
		}
	    }
	    ri = new RegionInfo[vri.size()];
	    vri.copyInto(ri);

            img = getImageData(i, db_path);
	    d = new Dimension(img.col(),img.row());

            // compensate all previous connected regions
            for(RegionInfo ppri : ri) {
                boolean[][] cmask = null;
                if(ppri.pixelnum>0) { // compensate the mask according to affine motion parameters
                    if(ppri.pixelnum>100)
                        cmask = AffineModel.compensate(ppri.mask, ppri.ul, ppri.feat2, d);
                    else
                        cmask = AffineModel.translate(ppri.mask, ppri.ul,
                                                      Math.round(ppri.feat2[6]), Math.round(ppri.feat2[7]), d);
                }
                if(cmask!=null) {
                    ppri.mask = cmask;
                    ppri.lr.x = ppri.ul.x+cmask[0].length-1;
                    ppri.lr.y = ppri.ul.y+cmask.length-1;
                }
            }

	    // The box and the allowed area come from the object's mask at this frame, not from the
	    // compensated regions.
	    r = obj_msk.getBoundingBox();
	    imp = new Point(r.x, r.y);

	    EdgeMap em = new EdgeMap(img.getIntensityMap(r), 0.80f);

            float[][][] affine_flow = null;
            if(i<frame_num-1) {
                // compute motion information
                float[][] intensity_map1 = img.getIntensityMap();
                float[][] intensity_map2 = getImageData(i+1, db_path).getIntensityMap();
                OpticalFlow of;

                System.err.println("Motion Estimation");
                if(gray_map!=null) intensity_map1 = gray_map;
                of = new OpticalFlow(intensity_map1, intensity_map2, r,
                                     8, 7, 12);
                last_gray_map = intensity_map2;

                intensity_map1 = null;
                intensity_map2 = null;

                affine_flow = of.flow;
            }

	    float[][][] data = img.getLuvImage(r);
            // Reuses the palette left by the last rg_segment or segment call.
            ImageProc.quantize(data, clrpalette, rg_clrw);
            data = ImageProc.medianfilter(data);

            // The final flag is false here, where track() passes true.
            Segment seg = new Segment(next_rid, rg_thresh, rg_clrw, 60,
                                      data, em, ri, obj_msk.getMask(), null, rg_mthresh, imp, true,
                                      1.0f, false
                                      );
            seg.mergeFG(rg_thresh, next_rid);
            next_rid = seg.nextID();
	    ri = seg.getRegions();
	    data = null;

	    System.err.println("");
	    if(affine_flow!=null) { // optical flow is available
                for(RegionInfo tri : ri) {
                    tri.feat2 = AffineModel.affineEstimate(affine_flow, imp, tri.mask, tri.ul, false);
                }
            }

            // Counts how many of the segmented regions addRegion accepted, for the log line.
            int all_num = 0;
            for(j=0; j<ri.length; j++) {
                VideoRegion vnew = vo.addRegion(ri[j].id, i+start_frame, ri[j].mask,
                                                ri[j].ul, ri[j].feat1, ri[j].pixelnum,
                                                ri[j].feat2, ri[j].getConnectList());
                if(vnew!=null) {
                    all_num ++;
                    regs.put(new Integer(vnew.rid), vnew);
                }
	    }
            System.err.println("Add new regions: "+all_num+"/"+ri.length);
	}
    }

    /**
     * Absorbs or drops regions that are small (under merge_size pixels at their first frame) or
     * short (under merge_len frames). Each change modifies regs, so the scan restarts from the
     * beginning; every change removes one region, and the loop ends after a pass that changes
     * nothing.
     */
    public void rg_merge(String db_path) {
        if(regs.size()==0) {
            System.err.println("No regions !");
            return;
        }

        Enumeration vrs;
        VideoRegion ppri1;
        boolean done;

        done = false;
        while(done==false) {
            System.err.print(regs.size()+"\r");
            done = true;
            vrs = regs.keys();
            while(vrs.hasMoreElements()) {

                ppri1 = (VideoRegion)regs.get(vrs.nextElement());
                int point_num = ppri1.getPixelNumber(ppri1.start_frame);
                int span = ppri1.end_frame-ppri1.start_frame+1;
                // With merge_size 48 and merge_len 20, a 30-pixel region spanning 25 frames is not
                // skipped, because 30 is below 48.
                if(point_num>=merge_size && span>=merge_len) continue;
                float[] color_i = ppri1.getMeanColor(ppri1.start_frame);
                VideoRegion vr = null;
                int[] conlist = ppri1.getNeighbors(ppri1.start_frame);
                // The neighbor with the smallest squared color distance at ppri1's first frame is
                // chosen. vr stays null when there is no neighbor list, the list is empty, or
                // every distance is at least 1e7.
                if(conlist!=null) {
                    // find the neighbor with the closest mean color
                    float color_dist = (float)1.0e7;
                    for(int i=0; i<conlist.length; i++) {
                        VideoRegion ppri2 = (VideoRegion)regs.get(new Integer(conlist[i]));
                        float[] color_j = ppri2.getMeanColor(ppri1.start_frame);
                        float d = PubFunc.sqdist(color_i, color_j, null);
                        if(d<color_dist) {
                            color_dist = d;
                            vr = ppri2;
                        }
                    }
                }

                if(vr!=null) {
                    done = false;
                    // ppri1 is folded into its closest neighbor and then removed everywhere.
                    merge(vr, ppri1);
                    break;
                }

                // A region with no usable neighbor is dropped only if it is both small and short,
                // or under a sixth of merge_size. The 30-pixel, 25-frame region survives, since 25
                // reaches merge_len and 30 is not under 8.
                if((point_num<merge_size && span<merge_len) ||
                   (point_num<merge_size/6)) {
                    done = false;
                    remove(ppri1);
                    break;
                }
            }
        }
        System.err.println("Final Regions : "+regs.size());
    }

    /**
     * Finds the regions whose outlines at the given relative frame include pg1 and pg2, and merges
     * the second into the first when they differ. The match is by reference (==), so the polygons
     * must be the instances getOutlines returned.
     */
    public void rg_merge(String db_path, XPolygon pg1, XPolygon pg2, int frame) {
        if(regs.size()==0) {
            System.err.println("No regions !");
            return;
        }
        VideoRegion vr1 = null, vr2 = null;
        for(Enumeration vrs = regs.elements(); vrs.hasMoreElements();) {
            VideoRegion vr3 = (VideoRegion)vrs.nextElement();
            XPolygon[] xp = vr3.getOutlines(start_frame+frame);
            if(xp!=null)
                for(int j=0; j<xp.length; j++) {
                    if(vr1==null && xp[j]==pg1) {
                        vr1 = vr3;
                    }
                    if(vr2==null && xp[j]==pg2) {
                        vr2 = vr3;
                    }
                }
            if(vr1!=null && vr2!=null) break;
        }
        if(vr1!=null && vr2!=null && vr1.rid!=vr2.rid) {
            System.err.println("merge regions: "+vr1.rid+" "+vr2.rid);
            merge(vr1, vr2);
        }
    }

    /**
     * vr absorbs vr2's data first; only then is vr2 removed from the objects, the table and every
     * neighbor list.
     */
    private void merge(VideoRegion vr, VideoRegion vr2) {
        vr.merge(vr2);
        remove(vr2);
    }

    private void remove(VideoRegion vr2) {
        // remove from the objects, the region table and all neighbor lists
        for(Enumeration vos = objs.keys(); vos.hasMoreElements();) {
            ((VideoObject)objs.get(vos.nextElement())).removeRegion(vr2);
        }
        // The table entry goes before the neighbor lists are cleaned, so the loop below visits
        // only surviving regions.
        regs.remove(new Integer(vr2.rid));
        for(Enumeration vrs = regs.keys(); vrs.hasMoreElements();) {
            ((VideoRegion)regs.get(vrs.nextElement())).removeNeighbor(vr2.rid);
        }
    }

    /**
     * Returns -1, 0 or 1 by sid when sort_method is 0, otherwise by distance; the argument must be
     * a VideoShot.
     */
    public int compare(Object o) {
        VideoShot vo = (VideoShot)o;
        if(sort_method==0) {
            if (this.sid<vo.sid) return -1;
            else if (this.sid==vo.sid) return 0;
            else return 1;
        } else {
            if (this.distance<vo.distance) return -1;
            else if (this.distance==vo.distance) return 0;
            else return 1;
        }
    }

    public void randomize() {
        // nextFloat is in [0,1), so distance falls in [100000,110000); a draw of 0.25 gives
        // 102500.
        distance = 100000+Math.abs((new Random()).nextFloat())*10000;
    }

    // weighted average of three maps, stored into cur
    private static float[][] averageG(float[][] prev, float cur[][], float[][] next) {
        // Overwrites and returns cur, with each cell set to half of cur plus a quarter each of
        // prev and next, so 10, 20 and 30 give 20. The size is taken from prev, and each cell
        // reads only its own old value, so updating cur in place is sound.
        int i, j;

        for(i=0; i<prev.length; i++)
            for(j=0; j<prev[0].length; j++) {
                cur[i][j] = (float)(0.5*cur[i][j]+
                                    0.25*prev[i][j]+
                                    0.25*next[i][j]);
            }
        return cur;
    }
}
