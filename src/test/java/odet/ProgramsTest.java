package odet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import db.VideoDB;

import feature.EdgeMap;
import feature.RegionInfo;
import feature.Segment;

import image.Frames;
import image.ImageData;
import image.ImageIO;
import image.ImageProc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgramsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final int W = 96, H = 72, N = 8;

  /** fraction of the square's pixels, and of the rest, that pred marks */
  interface Pixels { boolean at(int x, int y); }

  static float[] marked(int f, Pixels p) {
    int in = 0, out = 0;
    for (int y = 0; y < H; y++)
      for (int x = 0; x < W; x++)
        if (p.at(x, y)) { if (Frames.inSquare(f, x, y)) in++; else out++; }
    // Each share is taken over its own pixel count, the square's S*S and the W*H - S*S others, so
    // both lie in 0..1.
    return new float[] { in / (float)(Frames.S*Frames.S), out / (float)(W*H - Frames.S*Frames.S) };
  }

  @Test public void detectionThenRefinementFindTheMovingSquare() throws Exception {
    File root = tmp.newFolder("db");
    VideoDB db = new VideoDB(root.getPath());
    db.addShotDir(Frames.write(tmp.newFolder("in"), N, W, H, false).getPath());
    FileOutputStream os = new FileOutputStream(new File(root, "v.db"));
    db.write(os);
    os.close();
    String vdb = new File(root, "v.db").getPath();

    assertEquals(0, Frames.java(root, "odet.ObjectDetection", vdb, "15", "30"));
    // The path pads f to three digits only while f is a single digit.
    for (int f = 0; f < N-1; f++) {
      final RegionInfo[] r = RegionInfo.read(root + "/1/odet/1_00" + f + "_obj.oif");
      // A pixel counts as found when any region tagged 1 covers it.
      float[] m = marked(f, (x, y) -> { for (RegionInfo ri : r) if (ri.tag == 1 && ri.imgxy(x, y)) return true; return false; });
      assertTrue("frame " + f + " square", m[0] > 0.9f);
      assertTrue("frame " + f + " background", m[1] < 0.1f);
    }

    // Runs second, in the same root that ObjectDetection has just written into.
    assertEquals(0, Frames.java(root, "odet.GlobalDetection", vdb, "2", "3"));
    for (int f = 0; f < N-1; f++) {
      assertTrue(new File(root + "/1/odet/1_00" + f + "_obj_g.oif").isFile());
      final ImageData img = new ImageData(root + "/1/odet/1_00" + f + "_obj_final.ppm");
      float[] m = marked(f, (x, y) -> img.pg(x, y) != 0);
      assertTrue("frame " + f + " square", m[0] > 0.9f);
      assertTrue("frame " + f + " background", m[1] < 0.1f);
    }

    // a database that cannot be read ends in failure
    assertEquals(1, Frames.java(root, "odet.ObjectDetection", "missing.db", "15", "30"));
    assertEquals(1, Frames.java(root, "odet.GlobalDetection", "missing.db", "2", "3"));
  }

  /**
   * 4 frames of a scene panning 1 pixel a frame: still blocks {x, y, w, h, r, g, b} over a noisy
   * green ground, and a magenta square moving 3 pixels a frame against them; returns the folder
   */
  static File panning(File dir, int[][] blocks) throws Exception {
    for (int f = 0; f < 4; f++) {
      // Seeding with the frame number gives each frame different noise that repeats on every run.
      Random noise = new Random(f);
      int[] rgb = new int[160*120];
      for (int y = 0; y < 120; y++)
        for (int x = 0; x < 160; x++) {
          // The ground uses the block layout, so c[4..6] give the colour whether or not a block
          // covers the pixel.
          int[] c = { 0, 0, 0, 0, 90, 110, 70 };
          for (int[] b : blocks)
            if (x + f >= b[0] && x + f < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) c = b;
          // One offset in -4..4 shifts all three channels alike.
          int e = noise.nextInt(9) - 4;
          rgb[y*160 + x] = Frames.pixel(c[4] + e, c[5] + e, c[6] + e);
        }
      // A 22 by 22 square whose left edge runs 60, 63, 66, 69, so it moves 4 pixels a frame
      // against the blocks drifting left.
      for (int y = 50; y < 72; y++)
        for (int x = 60 + 3*f; x < 82 + 3*f; x++) rgb[y*160 + x] = 0xf028c8;
      FileOutputStream os = new FileOutputStream(new File(dir, "img" + f + ".ppm"));
      ImageIO.savePPM(os, rgb, 160, 120);
      os.close();
    }
    return dir;
  }

  @Test public void stillBlocksOfAPanningSceneStayBackground() throws Exception {
    int[][][] scenes = {
      // from the middle down into the bottom quarter
      { { 72, 89, 21, 69, 234, 142, 239 } },
      // three blocks whose regions join the background through a chain of merges
      { { 61, 2, 36, 61, 192, 71, 88 }, { 136, 58, 30, 33, 254, 9, 87 }, { 101, 0, 16, 50, 236, 214, 4 } } };
    for (int[][] scene : scenes) {
      File root = tmp.newFolder();
      VideoDB db = new VideoDB(root.getPath());
      db.addShotDir(panning(tmp.newFolder(), scene).getPath());
      FileOutputStream os = new FileOutputStream(new File(root, "v.db"));
      db.write(os);
      os.close();
      assertEquals(0, Frames.java(root, "odet.ObjectDetection", new File(root, "v.db").getPath(), "15", "30"));
      for (int f = 0; f < 3; f++) {
        int out = 0;
        for (RegionInfo r : RegionInfo.read(root + "/1/odet/1_00" + f + "_obj.oif"))
          for (int y = r.ul.y; y <= r.lr.y; y++)
            for (int x = r.ul.x; x <= r.lr.x; x++)
              if (r.tag == 1 && r.imgxy(x, y) && !(y >= 50 && y < 72 && x >= 60 + 3*f && x < 82 + 3*f)) out++;
        // Allows under 100 stray pixels, against the square's 484.
        assertTrue("frame " + f + ": " + out, out < 100);
      }
    }
  }

  @Test public void fullSizeSegmentationKeepsEveryNeighbourInTheList() {
    // ObjectDetection's first frame: palette, quantize, median, edges, then Segment
    ImageData img = new ImageData(new byte[352*240], 240, 352);
    int[] rgb = Frames.frame(0, 352, 240, false);
    // Row-major fill: index i maps to x = i % 352, y = i / 352.
    for (int i = 0; i < rgb.length; i++) img.spc(i % 352, i / 352, rgb[i]);
    float[] w = { 1, 2, 2 };
    float[][][] luv = img.getLuvImage(null);
    ImageProc.quantize(luv, ImageProc.palette(luv, 64, w, 15), w);
    Segment seg = new Segment(1, 15, w, 30, ImageProc.medianfilter(luv),
                              new EdgeMap(img.getIntensityMap(), 1.0f), null, 0, null, null);
    RegionInfo[] r = seg.getRegions();
    HashSet<Object> list = new HashSet<Object>(), ids = new HashSet<Object>();
    for (RegionInfo ri : r) { list.add(ri); assertTrue(ids.add(ri.id)); }
    // Each neighbour in con_regs must itself be one of the returned regions, whose ids were just
    // checked to be unique.
    for (RegionInfo ri : r) assertTrue(list.containsAll(ri.con_regs.keySet()));
  }
}
