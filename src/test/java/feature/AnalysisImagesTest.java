/*
 * Checks three analysis image classes and the image files they write. EdgeMap runs on a synthetic
 * bright square, OpticalFlow on two generated frames through gray(), and Segment on a two-colour
 * Luv image. Each output file must read back with the expected size and values.
 */
package feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import image.Frames;
import image.ImageData;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalysisImagesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static float[][] gray(int f) {
    // The image has 72 rows by 96 columns, filled pixel by pixel with spc before the intensity map
    // is taken.
    ImageData d = new ImageData(new byte[96*72], 72, 96);
    int[] rgb = Frames.frame(f, 96, 72, false);
    for (int i = 0; i < rgb.length; i++) d.spc(i % 96, i / 96, rgb[i]);
    return d.getIntensityMap();
  }

  @Test public void edgeMapMarksTheBorderOfABrightSquareNotItsInside() throws Exception {
    float[][] img = new float[40][50];
    for (int y = 10; y < 30; y++)
      for (int x = 15; x < 35; x++) img[y][x] = 200;
    EdgeMap em = new EdgeMap(img, 1.0f);
    assertEquals(200f, img[20][25], 0f); // its input is left alone
    // The square's left border is at x = 15. Rows 13 to 26 stay clear of the corners, and in each
    // of them column 14 or 15 must be an edge.
    for (int y = 13; y < 27; y++) assertTrue(em.map[y][14] != 0 || em.map[y][15] != 0);
    for (int y = 13; y < 27; y++)
      for (int x = 18; x < 32; x++) assertEquals(0, em.map[y][x]);
    assertEquals(0, em.map[2][2]);
    File f = tmp.newFile();
    em.savePGM(f.getPath());
    ImageData d = new ImageData(f.getPath());
    assertEquals(50, d.col());
    assertEquals(40, d.row());
    // & 255 turns the stored byte into the unsigned level that the PGM file gives back.
    assertEquals(em.map[20][14] & 255, d.pg(14, 20));
  }

  @Test(timeout = 60000) public void flowAndSegmentImagesAreWrittenAtTheirSize() throws Exception {
    Rectangle win = new Rectangle(8, 10, 64, 48);
    OpticalFlow of = new OpticalFlow(gray(0), gray(1), win, 8, 7, 12);
    File needles = tmp.newFile(), mag = tmp.newFile(), seg = tmp.newFile(), seg0 = tmp.newFile();
    of.saveNeedleMap(needles.getPath(), 8);
    of.saveMagnitudeMap(mag.getPath());
    ImageData n = new ImageData(needles.getPath()), m = new ImageData(mag.getPath());
    assertEquals(64, n.col());
    assertEquals(48, m.row());
    // the square moves, the background stands still
    int sx = Frames.X0 + Frames.S/2 - win.x, sy = Frames.Y0 + Frames.S/2 - win.y;
    assertTrue(m.pg(sx, sy) > 128);
    // (60, 44) in the window is frame pixel (68, 54), which is still background, so its flow
    // magnitude is 0.
    assertEquals(0, m.pg(60, 44));
    assertEquals(255, n.pg(4, 4));
    // a grid of step 2 is halved down to 1, where nothing is left to fill in
    assertEquals(Frames.STEP, new OpticalFlow(gray(0), gray(1), win, 2, 7, 12).flow[sy][sx][0], 1f);

    float[][][] luv = new float[30][40][];
    for (int y = 0; y < 30; y++)
      for (int x = 0; x < 40; x++) luv[y][x] = new float[] { x < 20 ? 30 : 70, 0, 0 };
    Segment s = new Segment(1, 10, null, 5, luv, null, null, 0, null, new Point(5, 6));
    assertEquals(2, s.getRegions().length);
    s.savePPM(seg.getPath(), new Point(5, 6));
    // savePPM0 draws the 40x30 segment at offset (5, 6) inside a 60x50 image. So b(5, 6) matches
    // a(0, 0), and the pixels outside stay 0.
    s.savePPM0(seg0.getPath(), new Dimension(60, 50));
    ImageData a = new ImageData(seg.getPath()), b = new ImageData(seg0.getPath());
    assertEquals(40, a.col());
    assertEquals(30, a.row());
    assertEquals(60, b.col());
    assertEquals(50, b.row());
    assertTrue(a.pg(0, 0) != a.pg(39, 0));
    assertEquals(a.pg(0, 0), b.pg(5, 6));
    assertEquals(0, b.pg(0, 0));
  }
}
