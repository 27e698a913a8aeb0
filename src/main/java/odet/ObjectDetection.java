/*
 * Detects moving objects in each shot of a video database. Frame 0 is segmented by quantized Luv
 * colour and an edge map, each region gets an affine motion model fitted to optical flow toward
 * the next frame, and regions whose models explain each other are merged. affineMerge then builds
 * a background set: it starts from the largest merged region, adds regions with a low mean flow
 * gradient along their free borders, and adds regions that a background model fits. It writes the
 * region masks to a per-frame file. For later frames the previous regions are moved by their
 * models and handed to the new segmentation. main sets the static framesize and sname that
 * affineMerge reads, and MEstimate must run before affineMerge because it sets the tags and models
 * that merging relies on.
 */
package odet;

import db.VideoDB;
import db.VideoShot;

import feature.AffineModel;
import feature.EdgeMap;
import feature.OpticalFlow;
import feature.RegionInfo;
import feature.Segment;

import image.ImageData;
import image.ImageIO;
import image.ImageProc;
import image.PubFunc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/** moving object detection */
public class ObjectDetection {
    /**
     * Width and height of the current shot's first frame; egocompensate and affineMerge's
     * central-area, frame-edge and stop tests read it, so it must be set before either runs.
     */
    static Dimension framesize;
    /**
     * Output path prefix of the frame being processed, root/SID/odet/SID_ followed by the frame
     * index; affineMerge appends "_obj.oif" to it when it writes.
     */
    static String sname;

    /** main test */
    public static final void main(String argv[]) {
        // Expects the database file, the threshold th passed to palette and Segment, and the
        // minimum region size passed to Segment.
        if (argv.length < 3) {
            System.err.println(
                    "Usage: java odet.ObjectDetection {v.db} {th} {min_size}");
            return;
        }

        float th = Float.valueOf(argv[1]).floatValue();
        int min_size = Integer.valueOf(argv[2]).intValue();

        try {
            VideoDB db;
            // The stream is closed once VideoDB is built; frames are later loaded through
            // getImageData with db.root.
            try (FileInputStream is = new FileInputStream(argv[0])) {
                db = new VideoDB(is);
            }

            VideoShot shots[] = db.shots();

            VideoShot shot;
            ImageData image;
            float frame0[][];
            float frame1[][];
            RegionInfo rgns[];

            // Each shot is handled on its own: frame 0 is segmented from scratch and every later
            // frame reuses the regions carried forward from the frame before.
            for (int s = 0; s < shots.length; s++) {
                shot = shots[s];
                image = shot.getImageData(0, db.root);

                // create directory
                framesize = new Dimension(image.col(), image.row());
                sname = db.root + File.separator + String.valueOf(shot.getSID()) + File.separator +
                        "odet";
                File f = new File(sname);

                if (f.isDirectory() == false) {
                    // A plain file with the output directory's name, or a failed mkdir, ends the
                    // program with status 1.
                    if (f.exists() || f.mkdir() == false) {
                        System.err.println("Can't open directory: " + sname);
                        System.exit(1);
                    }
                }

                // Prefix for frame 0; later frames rebuild the whole path with their own index.
                sname = sname + File.separator + String.valueOf(shot.getSID()) + "_000";

                // segment #0 frame
                float csize[] = { 1.0f, 2.0f, 2.0f };
                float imagedata[][][] = image.getLuvImage(null);
                // The palette is built once from frame 0 and reused for every later frame of the
                // shot, so all frames are quantized to the same colours.
                float palette[][] = ImageProc.palette(imagedata, 64, csize, th);
                ImageProc.quantize(imagedata, palette, csize);
                imagedata = ImageProc.medianfilter(imagedata);

                float imagedata_gray[][] = image.getIntensityMap();
                EdgeMap emap = new EdgeMap(imagedata_gray, 1.0f);
                // Region IDs start at 1 for frame 0; later frames start from seg.nextID() instead.
                Segment seg = new Segment(1, th, csize, min_size, imagedata, emap, null, 0.0f, null,
                        null);

                rgns = seg.getRegions();

                // frame0 and frame1 are the intensity maps of frames 0 and 1, so the first merge
                // judges frame 0's regions by the motion between them.
                image = shots[s].getImageData(1, db.root);
                frame0 = imagedata_gray;
                frame1 = image.getIntensityMap();

                // motion segmentation
                affineMerge(rgns, frame0, frame1, MEstimate(rgns, frame0, frame1));

                // Frame i's output is written by the affineMerge call at the end of the same
                // iteration, which needs frame i+1; the last frame of a shot is segmented but gets
                // no motion merge and no output file.
                for (int i = 1; i < shots[s].getFrameNum(); i++) {
                    image = shots[s].getImageData(i, db.root);
                    sname = db.root + File.separator + String.valueOf(shot.getSID()) +
                            File.separator +
                            "odet" + File.separator + String.valueOf(shot.getSID()) + "_" +
                            PubFunc.int2str(i, 3);

                    imagedata = image.getLuvImage(null);
                    ImageProc.quantize(imagedata, palette, csize);
                    imagedata = ImageProc.medianfilter(imagedata);
                    imagedata_gray = image.getIntensityMap();
                    emap = new EdgeMap(imagedata_gray, 1.0f);

                    for (int r = 0; r < rgns.length; r++) {
                        RegionInfo r0 = rgns[r];

                        // Carried-over regions are tagged 2 and moved by their own affine model
                        // feat2, so they line up with the current frame before being passed to
                        // Segment.
                        r0.tag = 2;
                        boolean nmask[][] = null;

                        // Regions with no pixels are not moved.
                        if (r0.pixelnum > 0) {
                            // compensate newmask
                            nmask = AffineModel.egocompensate(r0.mask, r0.ul, r0.feat2, framesize);
                        }

                        // egocompensate may return null, in which case the old mask stays;
                        // otherwise ul is kept and lr follows the new mask size, e.g. ul (10,20)
                        // with 5 rows by 8 columns gives lr (17,24).
                        if (nmask != null) {
                            r0.mask = nmask;
                            r0.lr.x = r0.ul.x + nmask[0].length - 1;
                            r0.lr.y = r0.ul.y + nmask.length - 1;
                        }
                    }

                    System.out.println("Frame #: " + i);
                    // segment current frame
                    seg = new Segment(seg.nextID(), th, csize, min_size, imagedata, emap, rgns,
                            null, null, 0.0f, null, true, 1.0f,
                            false);

                    // Only the regions returned by getNormalRegions go on to the motion merge and
                    // the next frame.
                    rgns = seg.getNormalRegions();
                    frame0 = null;
                    imagedata = null;

                    // Slides the window: the old frame1 (frame i) becomes frame0 and frame i+1 is
                    // loaded, so the merge sees the motion from frame i to i+1.
                    if (i < shots[s].getFrameNum() - 1) {
                        image = shots[s].getImageData(i + 1, db.root);
                        frame0 = frame1;
                        frame1 = image.getIntensityMap();

                        // motion segmentation
                        affineMerge(rgns, frame0, frame1,
                                MEstimate(rgns, frame0, frame1));
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure stops all remaining shots with status 1.
            System.err.println(e.getMessage());
            System.exit(1);
        }

        System.exit(0);
    }

    /** refine affine parameters */
    private static void affineRefine(boolean mask[][], Point ul, float param[],
                                     float imag1[][], float imag0[][],
                                     int level) {
        // Improves the six affine parameters param[0..5] by a coarse-to-fine grid search on the
        // motion-compensated error, which is kept in param[6]; param therefore needs at least
        // seven entries.
        double mincost = 1.0E10;
        int steps = 3;
        double dp[] = new double[6];
        double dpstep[] = new double[6];
        double mc_cost;
        param[6] = AffineModel.MCError(mask, ul, param, imag1, imag0, level);

        // Step sizes grow with the starting error: indices 0 and 3 move by whole units, the other
        // four by the same amount divided by the mask height, e.g. an error of 12 with a 40-row
        // mask gives steps 3 and 0.075.
        if (param[6] < 5) {
            dpstep[0] = dpstep[3] = 1.0;
            dpstep[1] = dpstep[2] = dpstep[4] = dpstep[5] = 1.0 / mask.length;
        } else if (param[6] < 10) {
            dpstep[0] = dpstep[3] = 2.0;
            dpstep[1] = dpstep[2] = dpstep[4] = dpstep[5] = 2.0 / mask.length;
        } else if (param[6] < 15) {
            dpstep[0] = dpstep[3] = 3.0;
            dpstep[1] = dpstep[2] = dpstep[4] = dpstep[5] = 3.0 / mask.length;
        } else if (param[6] < 20) {
            dpstep[0] = dpstep[3] = 4.0;
            dpstep[1] = dpstep[2] = dpstep[4] = dpstep[5] = 4.0 / mask.length;
        } else {
            dpstep[0] = dpstep[3] = 6.0;
            dpstep[1] = dpstep[2] = dpstep[4] = dpstep[5] = 6.0 / mask.length;
        }

        // Passes for n = 3, 2, 1 shrink the offsets from three steps to one. In each pass every
        // parameter tries -step*n, 0 and +step*n, since the bound step*(n+0.1) admits +step*n but
        // not 2*step*n, which gives 3^6 = 729 combinations.
        for (int n = steps; n > 0; n--) {
            double ndp[] = null;
            for (dp[0] = -dpstep[0] * n;
                    dp[0] < dpstep[0] * (n + 0.1);
                    dp[0] += dpstep[0] * n)
                for (dp[1] = -dpstep[1] * n;
                        dp[1] < dpstep[1] * (n + 0.1);
                        dp[1] += dpstep[1] * n)
                    for (dp[2] = -dpstep[2] * n;
                            dp[2] < dpstep[2] * (n + 0.1);
                            dp[2] += dpstep[2] * n)
                        for (dp[3] = -dpstep[3] * n;
                                dp[3] < dpstep[3] * (n + 0.1);
                                dp[3] += dpstep[3] * n)
                            for (dp[4] = -dpstep[4] * n;
                                    dp[4] < dpstep[4] * (n + 0.1);
                                    dp[4] += dpstep[4] * n)
                                for (dp[5] = -dpstep[5] * n;
                                        dp[5] < dpstep[5] * (n + 0.1);
                                        dp[5] += dpstep[5] * n) {
                                    // The all-zero offset is skipped because param[6] already
                                    // holds its error.
                                    if (!(dp[0] == 0 && dp[1] == 0 && dp[2] == 0 &&
                                            dp[3] == 0 && dp[4] == 0 &&
                                            dp[5] == 0)) {
                                        float np[] = new float[6];
                                        for (int i = 0; i < 6; i++)
                                            np[i] = (float) (dp[i] + param[i]);

                                        mc_cost = AffineModel.MCError(mask, ul, np,
                                                imag1, imag0, level);

                                        // param[6] tightens as better candidates appear, so ndp
                                        // ends as the lowest-error offset of this pass; every
                                        // candidate is measured from the parameters the pass
                                        // started with.
                                        if (mc_cost < param[6]) {
                                            param[6] = (float) mc_cost;
                                            ndp = new double[6];
                                            for (int i = 0; i < 6; i++)
                                                ndp[i] = dp[i];
                                        }
                                    }
                                }

            // When no candidate beat the current error the parameters stay as they were; either
            // way param[6] matches param[0..5] after the pass.
            if (ndp != null) {
                for (int i = 0; i < 6; i++)
                    param[i] = (float) (param[i] + ndp[i]);
            }
        }
    }

    /** merge two regions */
    private static void merge(RegionInfo r0, RegionInfo r1, Hashtable table) {
        // normalize segment ID
        int newid;

        // Folds r1 into r0: r0 keeps the union of box, mask, pixel count and neighbours and takes
        // the smaller ID, while r1 is disconnected; when r1's ID is smaller or equal, r0 also
        // takes r1's tag.
        if (r0.id < r1.id)
            newid = r0.id;
        else {
            newid = r1.id;
            r0.tag = r1.tag;
        }

        // The new box is the union of both boxes, e.g. (5,5)-(10,10) and (8,2)-(20,9) give
        // (5,2)-(20,10).
        int left = r0.ul.x;
        int right = r0.lr.x;
        int top = r0.ul.y;
        int bottom = r0.lr.y;

        if (r0.lr.x < r1.lr.x)
            right = r1.lr.x;

        if (r0.lr.y < r1.lr.y)
            bottom = r1.lr.y;

        if (r0.ul.x > r1.ul.x)
            left = r1.ul.x;

        if (r0.ul.y > r1.ul.y)
            top = r1.ul.y;

        // merge pixel-mask
        boolean mask[][] = new boolean[bottom - top + 1][right - left + 1];

        // Both regions are queried with imgxy at image coordinates while r0 still has its old box
        // and mask, which are replaced only after this loop.
        for (int y = top; y <= bottom; y++)
            for (int x = left; x <= right; x++)
                if (r1.imgxy(x, y) || r0.imgxy(x, y))
                    mask[y - top][x - left] = true;

        r0.ul.x = left;
        r0.ul.y = top;
        r0.lr.x = right;
        r0.lr.y = bottom;
        r0.mask = mask;
        // feat1 becomes the pixel-weighted mean, e.g. 100 pixels at 2.0 and 300 at 4.0 give
        // (300*4.0 + 100*2.0)/400 = 3.5.
        int nsize = r1.pixelnum + r0.pixelnum;

        // recompute feature vector
        for (int i = 0; i < r0.feat1.length; i++)
            r0.feat1[i] = (r1.pixelnum * r1.feat1[i] + r0.pixelnum * r0.feat1[i]) / nsize;

        r0.pixelnum = nsize;
        // r1's neighbours are handed to r0 before r1 is disconnected.
        r0.connect(r1.con_regs);
        r1.disconnect();
        // Every ID that led to r1, its own and those of regions merged into it before, now maps to
        // the merged region, as does r0's own; the ID is renamed only after the puts.
        table.put(new Integer(r0.id), r0);
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            if (table.get(k) == r1) table.put(k, r0);
        }
        r0.id = newid;
    }

    /** save colored shape mask in ppm */
    public static void savePPM(String filename, Dimension d,
                               RegionInfo r[]) throws IOException {
        // Each region that is non-null and not tagged 0 gets a colour drawn from a Random seeded
        // by its ID, so a given ID gets the same colour on every call; pixels outside such regions
        // stay 0.
        int sn = r.length;
        Color rcolor[] = new Color[sn];
        for (int n = 0; n < sn; n++) {
            if (r[n] == null || r[n].tag == 0) continue;

            // set color
            Random rm = new Random(r[n].id);
            rcolor[n] = new Color(rm.nextFloat(), rm.nextFloat(), rm.nextFloat());
        }

        // Row-major buffer of d.width*d.height packed RGB values; mask indices are offset by each
        // region's ul.
        int rgb[] = new int[d.width * d.height];

        // Regions are painted in array order, so a later region overwrites an earlier one where
        // they overlap.
        for (int n = 0; n < sn; n++) {
            if (r[n] == null || r[n].tag == 0) continue;

            // draw region mask
            RegionInfo r0 = r[n];
            int color = rcolor[n].getRGB();

            for (int y = r0.ul.y; y <= r0.lr.y; y++)
                for (int x = r0.ul.x; x <= r0.lr.x; x++)
                    if (r0.mask[y - r0.ul.y][x - r0.ul.x])
                        rgb[y * d.width + x] = color;
        }

        try (FileOutputStream os = new FileOutputStream(filename)) {
            ImageIO.savePPM(os, rgb, d.width, d.height);
        }
    }

    /** weighted average of three frames, stored into the middle one */
    public static float[][] average(float frame0[][], float frame1[][],
                                    float frame2[][]) {
        // The weights 0.25, 0.5 and 0.25 sum to 1, e.g. 100, 200 and 80 give 145; frame1 is
        // overwritten in place and returned, and the bounds come from frame0.
        for (int y = 0; y < frame0.length; y++)
            for (int x = 0; x < frame0[0].length; x++)
                frame1[y][x] = (float) (0.5 * frame1[y][x] + 0.25 * frame0[y][x] +
                        0.25 * frame2[y][x]);

        return frame1;
    }

    /** estimate affine models */
    public static OpticalFlow MEstimate(RegionInfo rgns[], float imag1[][],
                                        float imag2[][]) {
        // Computes optical flow from imag1 to imag2, fits each region's affine model to it and
        // records each model's own compensation error; the flow is returned so affineMerge can
        // read gradients from it.
        System.err.println("Estimate affine models of segmented regions ...");

        // compute optical flow
        OpticalFlow flow = new OpticalFlow(imag1, imag2, null, 8, 7, 12);
        flow.trimBorder(8);
        OpticalFlow.validate(flow.flow, ImageProc.hessianMap(imag1), 16f, null);

        // initialize motion status
        for (int n = 0; n < rgns.length; n++) {
            // Tag 1 marks a region as active; affineMerge copies only tag-1 regions, so every
            // region passed here takes part.
            rgns[n].tag = 1;

            rgns[n].feat2 = AffineModel.egoEstimate(flow.flow, new Point(0, 0),
                                                    rgns[n].mask,
                                                    rgns[n].ul, false);
            // feat2[8] holds the region's error under its own model, floored at 0.01 because
            // affineMerge divides by it to get relative errors.
            rgns[n].feat2[8] = (float) Math.max(AffineModel.EGOMCError(rgns[n].mask, rgns[n].ul,
                    rgns[n].feat2,
                    imag1, imag2, 1),
                                                0.01); // real init cost
        }

        return flow;
    }

    /** Affine Motion merging, the major algorithm */
    public static void affineMerge(RegionInfo regions[], float frame0[][],
                                   float frame1[][],
                                   OpticalFlow opf0) throws IOException {
        // Each pass of the outer loop merges copies of the active regions, picks background groups
        // among them, and then tags original regions 0 when a background model explains them; a
        // pass either writes all regions and ends the loop or repeats.
        System.err.println("Affine Motion merge ...");
        // Passed to RegionInfo.write as its fsize argument.
        int fsize = 100000;
        Point ul, lr;

        // Tags set to 0 on the original regions carry into the next pass, which copies only
        // regions still tagged 1.
        while (true) {
            // copy of RegionInfo
            RegionInfo rgns[] = new RegionInfo[regions.length];
            // Maps every original ID to the copy that holds it now; merge keeps it current as
            // copies are absorbed.
            Hashtable table = new Hashtable(); // Integer -> rgns

            // Each copy keeps its original's index, and a slot stays null where the original is
            // not tagged 1.
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].tag == 1) {
                    rgns[i] = new RegionInfo(regions[i]);

                    rgns[i].tag = 1;

                    table.put(new Integer(regions[i].id), rgns[i]);
                }
            }

            // clone connect table
            for (int i = 0; i < regions.length; i++) {
                // Neighbour links are rebuilt between the copies, leaving out neighbours that are
                // not tagged 1.
                if (regions[i].tag == 1) {
                    Enumeration eu = regions[i].con_regs.elements();
                    while (eu.hasMoreElements()) {
                        RegionInfo r = (RegionInfo) eu.nextElement();

                        if (r.tag == 1) {
                            RegionInfo cr = (RegionInfo) table.get(new Integer(r.id));
                            rgns[i].con_regs.put(cr, cr);
                        }
                    }
                }
            }

            // motion similar
            double th = 0.70;

            // Thresholds 0.70, 0.85 and 1.00 are tried in turn; the 0.001 margin keeps the last
            // one despite rounding in the repeated addition.
            while (th <= 1.00 + 0.001) {
                boolean done = false;

                // The sweep repeats at one threshold until a full pass merges nothing.
                while (!done) {
                    done = true;

                    for (int i = 0; i < rgns.length; i++) {
                        if (rgns[i] == null) continue;

                        // compute normalized MC error
                        float min_rel_err = 1000.0f;
                        float min_model_cost = 1000.0f, model_cost0;
                        float params[] = null;
                        float err0, err1;
                        RegionInfo merge_r = null;
                        Enumeration eu = rgns[i].con_regs.elements();

                        while (eu.hasMoreElements()) {
                            RegionInfo r = (RegionInfo) eu.nextElement();
                            // err0 is region i's error under the neighbour's model relative to
                            // region i's own cost, and err1 the neighbour's error under region i's
                            // model relative to the neighbour's cost; a ratio near or below 1
                            // means the borrowed model fits about as well.
                            err0 = AffineModel.EGOMCError(rgns[i].mask,
                                                          rgns[i].ul, r.feat2, frame0,
                                                          frame1, 1) /
                                    rgns[i].feat2[8];
                            err1 = AffineModel.EGOMCError(r.mask, r.ul, rgns[i].feat2,
                                                          frame0,
                                                          frame1, 1) / r.feat2[8];

                            // min_rel_err ends as the smallest err0 or err1 over all neighbours,
                            // and params as the model that reached it; with no neighbours it stays
                            // 1000 and nothing merges.
                            if (err0 < min_rel_err || err1 < min_rel_err) {
                                merge_r = r;
                                if (err0 < err1) {
                                    min_rel_err = err0;
                                    model_cost0 = rgns[i].feat2[8];
                                    // The merged cost is a pixel-weighted mean of the absorbed
                                    // region's error under the kept model and the other region's
                                    // own cost, e.g. err0 0.8, own cost 2.0 over 100 pixels and
                                    // neighbour cost 3.0 over 300 pixels give (0.8*2.0*100 +
                                    // 3.0*300)/400 = 2.65.
                                    min_model_cost = (err0 * model_cost0 * rgns[i].pixelnum +
                                                      r.feat2[8] * r.pixelnum) /
                                            (rgns[i].pixelnum + r.pixelnum);
                                    params = r.feat2;
                                } else {
                                    min_rel_err = err1;
                                    model_cost0 = r.feat2[8];
                                    min_model_cost = (err1 * model_cost0 * r.pixelnum +
                                                      rgns[i].feat2[8] * rgns[i].pixelnum) /
                                            (rgns[i].pixelnum + r.pixelnum);
                                    params = rgns[i].feat2;
                                }
                            }
                        }

                        // merge with the best-matching neighbour
                        if (min_rel_err <= th) {
                            // Any merge forces another sweep at the same threshold; the neighbour
                            // survives and region i is absorbed, so its slot is nulled and later
                            // sweeps skip it.
                            done = false;
                            merge(merge_r, rgns[i], table);
                            // The survivor takes the winning model array itself, and its slot 8 is
                            // overwritten with the merged cost, floored at 0.01 as in MEstimate.
                            merge_r.feat2 = params;
                            merge_r.feat2[8] = (float) Math.max(min_model_cost, 0.01);
                            rgns[i] = null;
                        }
                    }
                }

                th = th + 0.15;
            }

            // find the largest region
            float maxfeat2[] = new float[10];
            // The copy with the most pixels becomes the first background group: it goes into v,
            // its model into v2 at the same index, and tag 0 keeps it out of the tests below.
            int msize = -1;
            RegionInfo maxrgn = null;
            Vector v = new Vector();
            Vector v2 = new Vector();
            for (int i = 0; i < rgns.length; i++) {
                if (rgns[i] != null && rgns[i].pixelnum > msize) {
                    maxfeat2 = rgns[i].feat2;
                    maxrgn = rgns[i];
                    msize = rgns[i].pixelnum;
                }
            }
            v2.addElement(maxfeat2);
            v.addElement(maxrgn);
            maxrgn.tag = 0;

            // BG Dominant motion:
            boolean fail = false;
            float sum_eng;
            int sum_edge;
            int sumc;
            // Repeats until a pass adds no region, since each new background region changes which
            // border pixels of its neighbours are counted.
            while (!fail) {
                fail = true;
                for (int i = 0; i < rgns.length; i++) {
                    if (rgns[i] == null || rgns[i].tag == 0) continue;

                    sumc = 0;
                    sum_eng = 0.0f;
                    sum_edge = 0;
                    ul = rgns[i].ul;
                    lr = rgns[i].lr;
                    // Regions whose box lies strictly inside the central area are never taken
                    // here; for 320x240 that is ul.x > 106, lr.x < 213, ul.y > 60 and lr.y < 180.
                    if (ul.x > framesize.width / 3 &&
                            lr.x < framesize.width * 2 / 3 && ul.y > framesize.height / 4 &&
                            lr.y < framesize.height * 3 / 4) {
                        continue;
                    }
                    for (int y = ul.y; y <= lr.y; y++) {
                        for (int x = ul.x; x <= lr.x; x++) {
                            // IS Edge?
                            if (!rgns[i].isBorder0(x, y)) continue;
                            sum_edge++;
                            Enumeration eu = rgns[i].con_regs.elements();
                            boolean cedge = false;
                            while (eu.hasMoreElements()) {
                                RegionInfo r = (RegionInfo) eu.nextElement();
                                if (r.tag == 1 && r.isNeighbor(x, y)) {
                                    cedge = true;
                                    break;
                                }
                            }

                            // skip pixels bordering a still-tagged neighbour
                            if (cedge) continue;
                            sumc++;
                            // The energy sums compMaxGradient of the flow over the border pixels
                            // that are counted.
                            sum_eng += opf0.compMaxGradient(x, y);
                        }
                    }
                    // A region with no counted pixels is left as it is; otherwise a mean below 0.4
                    // adds it and its model to the background lists and triggers another pass.
                    if (sumc != 0) {
                        sum_eng = sum_eng / sumc;
                        rgns[i].printRandomColor();
                        System.err.println("\t" + rgns[i].id + ": energy=" + sum_eng);
                        if (sum_eng < 0.4) {
                            v2.addElement(rgns[i].feat2);
                            v.addElement(rgns[i]);
                            rgns[i].tag = 0;
                            fail = false;
                        }
                    }
                }
            }

            // re-test all rgns[i] models of BG
            int remain = 0;
            // Each original region not yet background is looked up through table to find the copy
            // that now holds it; if that copy is a background group, the original joins the
            // background when the group's model costs at most 1.01 times its own error, e.g. 1.8
            // against an own cost of 2.0, and other regions add their pixels to remain.
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].tag == 0) continue;

                RegionInfo r0 = (RegionInfo) table.get(new Integer(regions[i].id));
                int index = -1;

                for (int j = 0; j < v.size(); j++) {
                    if (r0 == v.elementAt(j)) {
                        index = j;
                        break;
                    }
                }

                if (index != -1) {
                    // cost0: rgns[i] error via BG model
                    float cfeat2[] = (float[]) v2.elementAt(index);
                    float cost0 = AffineModel.EGOMCError(regions[i].mask,
                                                         regions[i].ul, cfeat2,
                                                         frame0,
                                                         frame1, 1);
                    float cost = cost0 / regions[i].feat2[8];

                    if (cost <= 1.01) {
                        regions[i].tag = 0;
                        System.err.print("->BG0: ");
                        regions[i].printRandomColor();
                    } else {
                        System.err.print("->KP: " + cost);
                        regions[i].printRandomColor();
                        remain += regions[i].pixelnum;
                    }
                } else
                    remain += regions[i].pixelnum;
            }
            System.err.println("Remain Size: " + remain);

            // compute relative cost
            float max_cost = 0.0f;
            // For each region still not background, feat2[9] becomes its lowest error under any
            // background model divided by its own cost, e.g. 3.0 against 2.5 gives 1.2.
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].tag == 0) continue;

                // compare with BG models
                float min_cost = 100000000.0f;
                for (int j = 0; j < v2.size(); j++) {
                    float cfeat2[] = (float[]) v2.elementAt(j);
                    float cost0 = AffineModel.EGOMCError(regions[i].mask,
                                                         regions[i].ul, cfeat2,
                                                         frame0,
                                                         frame1, 1);

                    if (cost0 < min_cost)
                        min_cost = cost0;
                }

                regions[i].feat2[9] = min_cost / regions[i].feat2[8];
                System.err.print(regions[i].id + " : " + min_cost + " - " +
                                 regions[i].feat2[9] + " ");
                regions[i].printRandomColor();

                if (regions[i].feat2[9] > max_cost)
                    max_cost = regions[i].feat2[9];
            }

            // BG refine, compute BG bounding box
            Point bg_ul = new Point(10000, 10000);
            Point bg_lr = new Point(0, 0);
            // Regions with a ratio below 1.04, or below 1.3 when their box touches the frame edge,
            // move to the background; every other region widens the box bg_ul to bg_lr, which
            // therefore bounds the regions kept out of the background.
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].tag == 0) continue;

                // does the region fit the background models?
                if (regions[i].feat2[9] < 1.04 ||
                        (regions[i].feat2[9] < 1.3 &&
                                (regions[i].ul.x == 0 || regions[i].ul.y == 0 ||
                                regions[i].lr.x >= framesize.width - 1 ||
                                regions[i].lr.y >= framesize.height - 1))) {
                    remain -= regions[i].pixelnum;

                    // The move is undone when remain would fall below 1% of the frame area, e.g.
                    // 768 pixels for 320x240.
                    if (remain < (framesize.width * framesize.height) / 100) // keep a minimum remaining area
                        remain += regions[i].pixelnum;
                    else {
                        regions[i].tag = 0;
                        System.err.print("->BG(" + remain + "): ");
                        regions[i].printRandomColor();
                    }
                } else {
                    // compute bg bounding box
                    if (regions[i].ul.x < bg_ul.x)
                        bg_ul.x = regions[i].ul.x;
                    if (regions[i].ul.y < bg_ul.y)
                        bg_ul.y = regions[i].ul.y;
                    if (regions[i].lr.x > bg_lr.x)
                        bg_lr.x = regions[i].lr.x;
                    if (regions[i].lr.y > bg_lr.y)
                        bg_lr.y = regions[i].lr.y;
                }
            }

            // decomposition or end?
            if ((bg_lr.x - bg_ul.x <= framesize.width - 10 &&
                    bg_lr.y - bg_ul.y <= framesize.height - 10) ||
                    remain <= framesize.width * framesize.height / 4) {
                // save shape mask
                float feat1[] = new float[10];

                // Reached when the kept box is at least 10 pixels smaller than the frame in both
                // directions, or remain is at most a quarter of the frame, e.g. width at most 310
                // and height at most 230, or remain at most 19200, for 320x240; if nothing was
                // kept the box extents are negative and the first test holds. All regions are
                // written with their tags, and the frame size comes from frame0.
                RegionInfo.write(sname + "_obj.oif", regions, fsize,
                                 frame0[0].length,
                                 frame0.length, feat1);
                break;
            }

            // print bg bounding box
            System.err.println("\nRemain: " + remain + " " + bg_ul.x + "," +
                               bg_ul.y + "-" +
                               bg_lr.x + "," + bg_lr.y);
        }
    }
}
