package feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import image.Mask;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Test;

public class AffineModelTest {

  @Test public void egoEstimateRecoversQuadraticMotionOnAFullSizeFrame() {
    // u = p0 + p1 x + p2 y + p6 x² + p7 xy, v = p3 + p4 x + p5 y + p6 xy + p7 y²
    float[] p = { 1.5f, 0.01f, -0.02f, -0.5f, 0.005f, 0.01f, 2e-5f, -1e-5f };
    int h = 240, w = 352;
    float[][][] flow = new float[h][w][2];
    boolean[][] mask = new boolean[h][w];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        flow[y][x][0] = p[0] + p[1]*x + p[2]*y + p[6]*x*x + p[7]*x*y;
        flow[y][x][1] = p[3] + p[4]*x + p[5]*y + p[6]*x*y + p[7]*y*y;
        mask[y][x] = true;
      }
    float[] e = AffineModel.egoEstimate(flow, new Point(0, 0), mask, new Point(0, 0), false);
    // Each parameter must lie within 2% of its value, plus 1e-6 so zero values still get some
    // tolerance.
    for (int i = 0; i < 8; i++) assertEquals("p" + i, p[i], e[i], Math.abs(p[i])*0.02 + 1e-6);
  }

  @Test public void egoEstimateOfASingularLayoutKeepsZeroModel() {
    // every vector on one column: the normal equations are singular
    float[][][] flow = new float[10][10][2];
    for (int y = 0; y < 10; y++)
      for (int x = 0; x < 10; x++) flow[y][x][0] = 100;
    boolean[][] mask = new boolean[10][10];
    // Only column 3 is masked, with u = 2, while the unmasked vectors carry 100; a singular system
    // must keep the 8 model values at zero while index 8 gives 2.
    for (int y = 0; y < 10; y++) { flow[y][3][0] = 2; mask[y][3] = true; }
    float[] e = AffineModel.egoEstimate(flow, new Point(0, 0), mask, new Point(0, 0), false);
    assertArrayEquals(new float[8], java.util.Arrays.copyOf(e, 8), 0f);
    assertEquals(2f, e[8], 0f);
  }

  @Test public void compensateWithoutMotionKeepsTheMask() {
    boolean[][] m = new boolean[9][12];
    for (int y = 1; y < 8; y++)
      for (int x = 2; x < 11; x++) m[y][x] = (x - 6)*(x - 6) + (y - 4)*(y - 4) < 16;
    Mask mask = new Mask(m, new Point(30, 20));
    Mask c = AffineModel.compensate(mask, new float[8], new Dimension(96, 72));
    assertEquals(mask.getBoundingBox(), c.getBoundingBox());
    assertArrayEquals(mask.getMask(), c.getMask());
    // a shift moves it, clipped to the window
    Mask s = AffineModel.compensate(mask, new float[] { 3, 0, 0, -1, 0, 0 }, new Dimension(96, 72));
    Rectangle r = mask.getBoundingBox();
    r.translate(3, -1);
    assertEquals(r, s.getBoundingBox());
    // a mask moved out of the window is empty: no mask comes back
    boolean[][] gone = AffineModel.translate(m, new Point(30, 20), 200, 0, new Dimension(96, 72));
    assertNull(AffineModel.compensate(gone, new Point(0, 0), new float[8], new Dimension(96, 72)));
    assertNull(AffineModel.egocompensate(gone, new Point(0, 0), new float[8], new Dimension(96, 72)));
  }
}
