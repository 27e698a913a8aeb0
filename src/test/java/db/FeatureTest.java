/*
 * Builds a VideoObject by hand (a radius-10 disc moving over three frames, split into a left and a
 * right half region) and checks the object and region features computed from it. It then writes
 * those features to the REG_FEAT and OBJ_FEAT files and reads them back through loadObjectFeature.
 * A second test measures the motion of a square drawn on generated frames from frame 5 on.
 */
package db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import image.Frames;
import image.Mask;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final int R = 10;

  /** the left (half 0) or right (half 1) half of a disc of radius R, in a (2R+1)² box */
  static boolean[][] disc(int half) {
    // With half < 0 the whole disc is set; half 0 keeps x < 0 and half 1 keeps x >= 0, so the
    // centre column goes to the right half.
    boolean[][] m = new boolean[2*R+1][2*R+1];
    for (int y = -R; y <= R; y++)
      for (int x = -R; x <= R; x++)
        m[y+R][x+R] = x*x + y*y <= R*R && (half < 0 || (half == 0) == (x < 0));
    return m;
  }

  /** a disc moving 3 pixels a frame over frames 0..2, split into regions 1 (left) and 2 (right) */
  static VideoObject object() {
    // The box corner (20,20) puts the disc centre at (30,30) on frame 0.
    VideoObject vo = new VideoObject(0, new Mask(disc(-1), new Point(20, 20)));
    vo.oid = 1;
    for (int f = 0; f < 3; f++) {
      // The centre moves to x = 30 + 3f, which gives the trajectory 30, 33, 36 checked below.
      Point ul = new Point(20 + 3*f, 20);
      if (f > 0) vo.addMask(f, new Mask(disc(-1), ul));
      // Region 1 gets the left half and region 2 the right half on every frame; the int array
      // passed for region 2 is {1}, which the con_regs check below expects back.
      for (int h = 0; h < 2; h++)
        vo.addRegion(h+1, f, disc(h), ul, new float[] { 50, h, 0 }, 0, new float[8], new int[] { 2-h });
    }
    return vo;
  }

  @Test public void featuresOfADiscAreComputedWrittenAndRead() throws Exception {
    VideoObject vo = object();
    ObjectFeature of = vo.compute(new VideoShot(5), false, null);
    // A digital disc of radius 10 holds 317 pixels.
    assertEquals(317, of.pixelnum);
    assertArrayEquals(new int[] { 30, 33, 36 }, of.traj_x);
    assertArrayEquals(new int[] { 30, 30, 30 }, of.traj_y);
    // The tolerances allow for a digitised disc not being exactly round.
    assertEquals(1f, of.circularity, 0.15f);
    assertEquals(1f, of.aspect_ratio, 0.05f);
    assertEquals(0, of.num_holes);
    // region 2 lies right of region 1 and touches it
    assertArrayEquals(new float[] { 0 }, of.get_sog(new int[] { 1, 2 }, 0), 0.05f);
    assertArrayEquals(new float[] { 0 }, of.get_topology(new int[] { 1, 2 }, 0), 0f);
    assertEquals(null, of.get_sog(new int[] { 1, 2 }, 1));

    // Index 1 is region 2, as the rid check confirms.
    VideoRegion vr = vo.getRegions()[1];
    RegionFeature rf = vr.compute(5, 0);
    assertEquals(2, rf.rid);
    // The right half holds 148 pixels plus the 21 of the centre column, so 169.
    assertEquals(169, rf.pixelnum);
    assertArrayEquals(new int[] { 1 }, rf.con_regs);

    // files as loadObjectFeature reads them: a count, then the records
    File dir = tmp.newFolder("5");
    // Each file holds a record count followed by the records.
    DataOutputStream rs = new DataOutputStream(new FileOutputStream(new File(dir, VideoShot.REG_FEAT)));
    rs.writeInt(2);
    vo.getRegions()[0].compute(5, 0).write(rs);
    rf.write(rs);
    rs.close();
    DataOutputStream os = new DataOutputStream(new FileOutputStream(new File(dir, VideoShot.OBJ_FEAT)));
    os.writeInt(1);
    of.write(os);
    os.close();
    // A fresh shot with the same id 5 reads the files from the folder "5" under the root.
    VideoShot shot = new VideoShot(5);
    shot.loadObjectFeature(tmp.getRoot().getPath());
    ObjectFeature back = shot.getObjectFeatures()[0];
    assertEquals(2, back.getRegionFeatures().length);
    assertEquals(of.perimeter, back.perimeter, 0f);
    assertArrayEquals(of.traj_x, back.traj_x);
    assertArrayEquals(of.outline.xpoints, back.outline.xpoints);
    assertArrayEquals(of.get_sog(new int[] { 2, 1 }, 0), back.get_sog(new int[] { 2, 1 }, 0), 0f);
    // No order of the loaded region features is assumed, so the one with rid 2 is picked by id.
    RegionFeature rb = shot.getRegionFeatures()[0].rid == 2 ? shot.getRegionFeatures()[0] : shot.getRegionFeatures()[1];
    assertEquals(rf.circularity, rb.circularity, 0f);
    assertArrayEquals(rf.traj_x, rb.traj_x);
    assertArrayEquals(rf.clrs, rb.clrs, 0f);

    // a region starting at frame 2, a number that region 2's id also holds, gets its own structure
    vo.addRegion(3, 2, disc(1), new Point(26, 20), new float[] { 60, 0, 0 }, 0, new float[8], new int[] { 1 });
    assertEquals(1, vo.compute(new VideoShot(5), false, null).get_sog(new int[] { 1, 3 }, 2).length);
  }

  @Test public void motionOfASquareDrawnLateInTheShotIsItsShift() throws Exception {
    String root = tmp.newFolder("db").getPath();
    // Eight generated frames of 96 by 72; deleting img0 leaves frames 1 to 7.
    File in = Frames.write(tmp.newFolder("in"), 8, 96, 72, false);
    new File(in, "img0.ppm").delete(); // the shot holds frames 1..7
    VideoShot shot = new VideoDB(root).addShotDir(in.getPath());
    VideoObject vo = new VideoObject(5, new Mask(new Rectangle(Frames.X0 + Frames.STEP*5, Frames.Y0, Frames.S, Frames.S)));
    for (int f = 6; f < 8; f++)
      vo.addMask(f, new Mask(new Rectangle(Frames.X0 + Frames.STEP*f, Frames.Y0, Frames.S, Frames.S)));
    Vector v = vo.computeMotion(shot, root);
    // Masks on frames 5, 6 and 7 give two entries, one per consecutive pair.
    assertEquals(2, v.size());
    for (Object o : v) {
      float[] np = (float[]) o;
      assertEquals(Frames.STEP, np[8], 1f); // mean forward motion
      assertEquals(0, np[9], 0.5f);
    }
  }
}
