/*
 * Tests static helpers in ImageProc and StructureFeature on small hand-made inputs. They cover
 * disc-shaped dilation and erosion, colour palette building, quantization and median filtering,
 * and centre, shape, perimeter and Hessian measures. They also cover topology, intersection and
 * neighbour tests on rectangular outlines. rect builds a four-vertex polygon whose corners are the
 * first and last pixels of a w by h block.
 */
package image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import db.StructureFeature;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Random;

import org.junit.Test;

public class ImageProcTest {

  static XPolygon rect(int x, int y, int w, int h) {
    // The corners are inclusive, so a block of width w runs from x to x + w - 1.
    return new XPolygon(new int[] { x, x+w-1, x+w-1, x }, new int[] { y, y, y+h-1, y+h-1 }, 4);
  }

  @Test public void morphologyUsesADiscAndKeepsTheSize() {
    boolean[][] m = new boolean[9][12];
    for (int y = 2; y < 7; y++)
      for (int x = 1; x < 11; x++) m[y][x] = x != 5; // two blocks, a one pixel gap
    boolean[][] copy = new Mask(m, new Point(0, 0)).getMask();
    // A dilation followed by an erosion, both of radius 1, closes the one-pixel gap at x = 5 and
    // keeps the 9x12 size.
    boolean[][] c = ImageProc.erosion(ImageProc.dilation(m, 1f), 1f);
    assertEquals(9, c.length);
    assertEquals(12, c[0].length);
    assertTrue(c[4][5]);
    assertFalse(c[0][5]);
    assertArrayEquals(copy, new Mask(m, new Point(0, 0)).getMask()); // input untouched

    boolean[][] b = new boolean[5][5];
    for (int y = 1; y < 4; y++)
      for (int x = 1; x < 4; x++) b[y][x] = true;
    // Eroding a 3x3 block by radius 1 leaves only its centre pixel.
    boolean[][] e = ImageProc.erosion(b, 1f);
    assertTrue(e[2][2]);
    assertEquals(1, MaskTest.count(new Mask(e, new Point(0, 0))));
    // a disc of radius 1 has no corners; pixels beyond the array count as unset
    boolean[][] d = ImageProc.dilation(b, 1f);
    assertFalse(d[0][0]);
    assertTrue(d[0][1]);
    // The dilated shape is smaller than a radius-3 disc, so eroding it by 3 leaves nothing.
    assertEquals(0, MaskTest.count(new Mask(ImageProc.erosion(d, 3f), new Point(0, 0))));
  }

  @Test public void noisyTwoColourImageQuantizesToTwoColours() {
    float[][][] data = new float[20][30][];
    Random r = new Random(3);
    for (int y = 0; y < 20; y++)
      for (int x = 0; x < 30; x++) {
        float base = x < 15 ? 30 : 80;
        data[y][x] = new float[] { base + r.nextFloat()*2, 10 + r.nextFloat()*2, -20 + r.nextFloat()*2 };
      }
    data[7][4] = new float[] { 80, 10, -20 }; // a speck of the other colour
    float[] w = { 1, 2, 2 };
    // The same channel weights, 1, 2, 2, go to both palette and quantize.
    float[][] p = ImageProc.palette(data, 64, w, 12);
    ImageProc.quantize(data, p, w);
    HashSet<String> colours = new HashSet<String>();
    for (float[][] row : data)
      for (float[] c : row) colours.add(c[0] + "," + c[1] + "," + c[2]);
    // After quantizing, only two distinct colours remain, and the speck is one of them.
    assertEquals(2, colours.size());
    float[][][] f = ImageProc.medianfilter(data);
    // The median filter replaces the speck at (7, 4) with its neighbours' colour.
    assertArrayEquals(data[7][3], f[7][4], 0f);
    assertArrayEquals(data[7][5], data[7][3], 0f);
  }

  @Test public void shapeMeasures() {
    int[] n = new int[1];
    // A 10x10 block at (10, 20) has its centre near (14.5, 24.5), and n receives its 100 pixels.
    Point c = ImageProc.getCenter(new XPolygon[] { rect(10, 20, 10, 10) }, n);
    assertEquals(14.5, c.x, 0.5);
    assertEquals(24.5, c.y, 0.5);
    assertEquals(100, n[0]);

    boolean[][] bar = new boolean[4][40];
    for (boolean[] row : bar) java.util.Arrays.fill(row, true);
    // For a bar 40 wide and 4 high, the expected features are 10, angle 0 and area 160.
    float[] g = ImageProc.geo_features(bar);
    assertEquals(10f, g[0], 0.5f);
    assertEquals(0f, g[1], 0.01f);
    assertEquals(160f, g[2], 0f);
    boolean[][] upright = new boolean[40][4];
    for (boolean[] row : upright) java.util.Arrays.fill(row, true);
    assertEquals(Math.PI/2, Math.abs(ImageProc.geo_features(upright)[1]), 0.01);

    // The corner vertices lie 9 apart, so the perimeter is 4*9 = 36.
    assertEquals(36f, ImageProc.perimeter(rect(0, 0, 10, 10)), 1e-4f);
    assertEquals(0f, ImageProc.hessianMap(new float[][] { {5, 5, 5}, {5, 5, 5}, {5, 5, 5} })[1][1], 0f);
  }

  @Test public void topologyOfNestedTouchingAndFarOutlines() {
    XPolygon outer = rect(0, 0, 30, 30), inner = rect(10, 10, 5, 5);
    XPolygon touching = rect(30, 0, 10, 10), near = rect(38, 20, 5, 5), far = rect(100, 100, 5, 5);
    // Expected codes: outer first, with inner inside and far apart, gives {1, 2, 2}. With the
    // containing outline second, the result is {-1}. An outline touching outer gives a first code
    // of 0.
    assertArrayEquals(new float[] { 1, 2, 2 },
                      StructureFeature.compute_topology(new XPolygon[] { outer, inner, far }), 0f);
    assertArrayEquals(new float[] { -1 }, StructureFeature.compute_topology(new XPolygon[] { inner, outer }), 0f);
    assertArrayEquals(new float[] { 0, 2, 2 },
                      StructureFeature.compute_topology(new XPolygon[] { outer, touching, far }), 0f);
    assertTrue(ImageProc.areIntersected(outer, rect(25, 25, 10, 10)));
    // near starts at x = 38, 9 pixels past outer's right edge at 29, so it is a neighbour within
    // 10 but not within 5.
    assertFalse(ImageProc.areIntersected(outer, near));
    assertTrue(ImageProc.areNeighbors(outer, near, 10));
    assertFalse(ImageProc.areNeighbors(outer, near, 5));
  }
}
