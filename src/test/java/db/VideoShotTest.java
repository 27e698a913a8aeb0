/*
 * Builds a video database from six generated frames of a two-tone square moving three pixels right
 * per frame. The square is marked by a polygon on frame 0, segmented there and then tracked
 * through the remaining frames in order. The tests check the masks written per frame, the object
 * view and icon, write and read round trips, clipping, region segmentation, tracking, merging,
 * outline edits and separate motion for two objects. tracked() sets the root and db fields, so it
 * runs first in the tests that use it.
 */
package db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import image.Frames;
import image.ImageData;
import image.Mask;
import image.XPolygon;

import java.awt.Rectangle;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoShotTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final int W = 96, H = 72, N = 6;
  String root;
  VideoDB db;

  /** a shot of the moving two-tone square, its object drawn on frame 0 and followed */
  VideoShot tracked() throws Exception {
    root = tmp.newFolder("db").getPath();
    db = new VideoDB(root);
    VideoShot shot = db.addShotDir(Frames.write(tmp.newFolder("in"), N, W, H, true).getPath());
    // The polygon starts 2 pixels left of and above the square and spans S + 3 = 27 pixels, so it
    // encloses the 24-pixel square with a margin.
    int x = Frames.X0 - 2, y = Frames.Y0 - 2, s = Frames.S + 3;
    shot.addObject(new XPolygon(new int[] { x, x+s, x+s, x }, new int[] { y, y, y+s, y+s }, 4), 0);
    // Frame 0 is segmented before any tracking, and the later frames are then tracked in
    // increasing order.
    shot.segment(0, root);
    for (int i = 1; i < N; i++) shot.track(i, root);
    return shot;
  }

  @Test public void objectIsFollowedSavedAndShown() throws Exception {
    VideoShot shot = tracked();
    VideoObject vo = shot.getObjects()[0];
    for (int f = 0; f < N; f++) {
      // Masks are saved under the shot's folder 1 as msk<f>.pgm, with 255 marking object pixels.
      ImageData m = new ImageData(root + "/1/msk" + f + ".pgm");
      int in = 0, out = 0;
      for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++)
          if (m.pg(x, y) == 255) { if (Frames.inSquare(f, x, y)) in++; else out++; }
      // S*S is 576, so more than 518 object pixels must fall inside the square and fewer than 172
      // outside it.
      assertTrue("frame " + f + ": " + in, in > Frames.S*Frames.S*9/10);
      assertTrue("frame " + f + ": " + out, out < Frames.S*Frames.S*3/10);
    }

    ImageData vod = shot.getVOData(2, root), frame = shot.getImageData(2, root);
    // Pixel (2, 2) lies in the background, away from the object, and must show the 0x87ceeb
    // colour. If the image is not a BufferedImage the comparison is against 0, and the test fails.
    assertEquals(0x87ceeb, vod.getImage(1f) instanceof java.awt.image.BufferedImage
                 ? ((java.awt.image.BufferedImage) vod.getImage(1f)).getRGB(2, 2) & 0xffffff : 0);
    // (38, 36) is the centre of the square in frame 2, where the object view must keep the frame's
    // gray level.
    int cx = Frames.X0 + 2*Frames.STEP + Frames.S/2, cy = Frames.Y0 + Frames.S/2;
    assertEquals(frame.pg(cx, cy), vod.pg(cx, cy));
    assertEquals(48, db.getShotObjectIcon(1, 48, null).getWidth(null));

    shot.write(root);
    VideoShot back = new VideoShot(1);
    // The header written by writeHeader is fed to read, so the reloaded shot gets the same
    // description as the original.
    back.read(new java.io.BufferedReader(new java.io.StringReader(header(shot))), root);
    // false is passed here; the region test passes true and compares region counts.
    back.loadObjects(root, false);
    VideoObject bo = back.getObjects()[0];
    for (int f = 0; f < N; f++) {
      assertEquals(vo.getBoundingBox(f), bo.getBoundingBox(f));
      assertArrayEquals(vo.getMask(f).getMask(), bo.getMask(f).getMask());
    }

    // Keeps 3 frames from frame 1, so frames 1 to 3 survive; the masks keep their original frame
    // numbers, with 0 and 4 gone and 3 kept.
    shot.clip(1, 3);
    assertEquals(3, shot.getFrameNum());
    assertEquals(1, shot.getStartFrame());
    assertNull(vo.getMask(0));
    assertNotNull(vo.getMask(3));
    assertNull(vo.getMask(4));
  }

  static String header(VideoShot shot) throws Exception {
    java.io.StringWriter s = new java.io.StringWriter();
    shot.writeHeader(new java.io.PrintWriter(s, true));
    return s.toString();
  }

  /** every pixel of the region at frame f lies in the object, grown by one pixel */
  static void assertInside(VideoRegion r, VideoObject vo, int f) {
    Mask m = new Mask(r.getOutlines(f));
    Rectangle b = m.getBoundingBox(), o = vo.getBoundingBox(f);
    // Growing the object box by one pixel on each side tolerates one-pixel differences between the
    // region and object outlines.
    o.grow(1, 1);
    assertTrue(r.rid + " at " + f + ": " + b + " in " + o, o.contains(b));
  }

  @Test public void regionsAreSplitFollowedMergedAndEdited() throws Exception {
    VideoShot shot = tracked();
    VideoObject vo = shot.getObjects()[0];
    shot.rg_segment(0, root);
    assertTrue(shot.getRegions().length >= 2); // with the default weights
    // Segmenting again after setting the colour weights to 1, 2, 2 must still give at least two
    // regions.
    shot.setRGColorWeight(1, 2, 2);
    shot.rg_segment(0, root);
    VideoRegion[] r0 = shot.getRegions();
    assertTrue(r0.length >= 2);
    for (int i = 1; i < N; i++) shot.rg_track(i, root);
    boolean last = false;
    for (VideoRegion r : shot.getRegions())
      for (int f = r.start_frame; f <= r.end_frame; f++) {
        assertInside(r, vo, f);
        // last records that at least one region reaches the final frame, N-1 = 5.
        last |= f == N-1;
      }
    assertTrue(last);

    // short regions go into their closest neighbour
    int n = shot.getRegions().length;
    shot.rg_merge(root);
    assertTrue(shot.getRegions().length < n);

    // two outlines picked at frame 0 become one region
    shot.rg_segment(0, root);
    for (int i = 1; i < N; i++) shot.rg_track(i, root);
    VideoRegion[] r1 = shot.getRegions();
    VideoRegion a = null, b = null;
    for (VideoRegion r : r1)
      if (r.start_frame == 0) { if (a == null) a = r; else if (b == null) b = r; }
    int pa = a.getPixelNumber(0), pb = b.getPixelNumber(0);
    shot.rg_merge(root, a.getOutlines(0)[0], b.getOutlines(0)[0], 0);
    assertEquals(r1.length - 1, shot.getRegions().length);
    VideoRegion kept = null;
    for (VideoRegion r : shot.getRegions())
      if (r.rid == a.rid || r.rid == b.rid) { assertNull(kept); kept = r; }
    // The merged region's pixel count at frame 0 equals the sum of the two source regions.
    assertEquals(pa + pb, kept.getPixelNumber(0));

    shot.write(root);
    VideoShot back = new VideoShot(1);
    back.read(new java.io.BufferedReader(new java.io.StringReader(header(shot))), root);
    back.loadObjects(root, true);
    assertEquals(shot.getRegions().length, back.getRegions().length);
    // After reloading with regions, object 0 holds every region of the shot.
    assertEquals(back.getRegions().length, back.getObjects()[0].getRegions().length);

    // outline edits: replace the object's outline at frame 1, then delete it
    Rectangle box = new Rectangle(40, 10, 8, 6);
    // Replaces the object's outline at frame 1 with an 8x6 box at (40, 10); its bounding box must
    // then equal that box.
    shot.setObject(new Mask(box), 1, vo.getOutlines(1)[0]);
    assertEquals(box, vo.getBoundingBox(1));
    shot.deletePolygon(vo.getOutlines(1)[0], 1);
    assertEquals(0, vo.getOutlines(1).length);

    // cut at frame 2: no region keeps the raw mask of a frame cut off
    boolean held = false;
    // Before the cut, at least one region holds a mask at frame 5.
    for (VideoRegion r : vo.getRegions()) held |= r.getMask(N-1) != null;
    assertTrue(held);
    // After the cut at frame 2, no region keeps a mask at frame 5.
    vo.removeRegions(2);
    for (VideoRegion r : vo.getRegions()) assertNull(r.getMask(N-1));
  }

  /** the x shift of the largest region of vo at frame 1 */
  static float shift(VideoObject vo) {
    // Among the regions with an affine model at frame 1, the one with the most pixels there is
    // chosen. Element 6 of its model is returned as the x shift.
    VideoRegion big = null;
    for (VideoRegion r : vo.getRegions())
      if (r.getAffine(1) != null && (big == null || r.getPixelNumber(1) > big.getPixelNumber(1))) big = r;
    return big.getAffine(1)[6];
  }

  @Test public void eachOfTwoObjectsFollowsItsOwnMotion() throws Exception {
    root = tmp.newFolder("db").getPath();
    VideoShot shot = new VideoDB(root).addShotDir(Frames.write(tmp.newFolder("in"), N, W, H, true).getPath());
    int x = Frames.X0 - 2, y = Frames.Y0 - 2, s = Frames.S + 3;
    shot.addObject(new XPolygon(new int[] { x, x+s, x+s, x }, new int[] { y, y, y+s, y+s }, 4), 0);
    // This box covers x 70 to 86 and y 50 to 66, below and right of the square's path, so only
    // background lies inside.
    shot.addObject(new XPolygon(new int[] { 70, 86, 86, 70 }, new int[] { 50, 50, 66, 66 }, 4), 0); // still, followed first
    shot.segment(0, root);
    shot.track(1, root);
    // The square's object is picked by oid 1, since the order of getObjects is not fixed here.
    VideoObject sq = shot.getObjects()[0].oid == 1 ? shot.getObjects()[0] : shot.getObjects()[1];
    // The square's largest region must shift by STEP = 3 pixels, within 1, both after object
    // tracking and after region tracking.
    assertEquals(Frames.STEP, shift(sq), 1f);
    for (int i = 2; i < N; i++) shot.track(i, root);
    shot.rg_segment(0, root);
    shot.rg_track(1, root);
    assertEquals(Frames.STEP, shift(sq), 1f);
  }
}
