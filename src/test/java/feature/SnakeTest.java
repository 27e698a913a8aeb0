/*
 * Runs Snake from a square drawn five pixels outside a bright 20x20 block on a 60x60 image; the
 * result must set more than 380 of the block's 400 pixels to 255 and fewer than 100 outside.
 */
package feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import image.XPolygon;

import org.junit.Test;

public class SnakeTest {

  @Test public void snakeAroundABrightSquareMarksTheSquare() {
    float[][] img = new float[60][60];
    for (int y = 20; y < 40; y++)
      for (int x = 20; x < 40; x++) img[y][x] = 255;
    XPolygon around = new XPolygon(new int[] { 15, 44, 44, 15 }, new int[] { 15, 15, 44, 44 }, 4);
    float[][] r = new Snake(20, 0.1f, 128).snake(around, img);
    assertEquals(60, r.length);
    int in = 0, out = 0;
    for (int y = 0; y < 60; y++)
      for (int x = 0; x < 60; x++)
        if (r[y][x] == 255) { if (x >= 20 && x < 40 && y >= 20 && y < 40) in++; else out++; }
    assertTrue("square " + in, in > 380);
    assertTrue("outside " + out, out < 100);
  }
}
