/*
 * Checks Mask built from a padded boolean array: its bounding box, pixel lookup, outer and inner
 * boundary polygons, filling from outlines, removing and re-adding one outline, and a round trip
 * of masks through a VideoObject write and read. twoParts is the shared fixture, with 60 ring
 * pixels and a separate 6-pixel block.
 */
package image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import db.VideoObject;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class MaskTest {

  /** a ring (8x8 with a 2x2 hole) and, apart, a 3x2 block, padded by 2 */
  static boolean[][] twoParts() {
    boolean[][] m = new boolean[12][20];
    for (int y = 2; y < 10; y++)
      for (int x = 2; x < 10; x++) m[y][x] = !(y >= 5 && y < 7 && x >= 5 && x < 7);
    for (int y = 3; y < 5; y++)
      for (int x = 14; x < 17; x++) m[y][x] = true;
    return m;
  }

  static void assertSamePixels(Mask a, Mask b) {
    assertEquals(a.getBoundingBox(), b.getBoundingBox());
    assertArrayEquals(a.getMask(), b.getMask());
  }

  @Test public void boundariesGiveTheMaskBackAndOuterOnesFillTheHole() {
    Mask m = new Mask(twoParts(), new Point(100, 50));
    // cropped to its set pixels, with the corner moved by the padding
    assertEquals(new Rectangle(102, 52, 15, 8), m.getBoundingBox());
    assertEquals(new Point(102, 52), m.getUL());
    assertTrue(m.imgxy(102, 52));
    // (105, 55) is in the hole, and (101, 52) is padding.
    assertFalse(m.imgxy(105, 55));
    assertFalse(m.imgxy(101, 52));

    assertEquals(2, m.getOutBoundary().length);
    assertEquals(1, m.getInBoundary().length);
    assertEquals(3, m.getAllBoundary().length);
    // getAllBoundary lists the outer outlines first, then the inner ones, so index 2 is the very
    // hole object.
    assertSame(m.getAllBoundary()[2], m.getInBoundary()[0]);
    assertSamePixels(m, new Mask(m.getAllBoundary()));

    Mask filled = new Mask(m.getOutBoundary());
    assertTrue(filled.imgxy(105, 55) && filled.imgxy(106, 56));
    // Filling only the outer outlines closes the hole: 64 ring pixels plus 6 block pixels make 70.
    assertEquals(64 + 6, count(filled));

    // every outline contains the pixels of what it bounds
    XPolygon ring = m.getOutBoundary()[0], hole = m.getInBoundary()[0];
    for (int y = 52; y < 60; y++)
      for (int x = 102; x < 110; x++) assertTrue(ring.contains(x, y));
    assertTrue(hole.contains(105, 55) && hole.contains(106, 56));
    assertFalse(hole.contains(104, 55));
  }

  @Test public void removeClearsThePickedOutlineOnly() {
    Mask m = new Mask(twoParts(), new Point(0, 0));
    XPolygon block = m.getOutBoundary()[1];
    // A copy of the outline is not accepted; remove needs the same polygon object.
    assertFalse(m.remove(new XPolygon(block)));
    assertTrue(m.remove(block));
    assertEquals(new Rectangle(2, 2, 8, 8), m.getBoundingBox());
    // Only the ring's 60 pixels and its 8x8 box remain.
    assertEquals(60, count(m));
    // the outlines are new once the mask has changed, and the same objects until then
    assertEquals(1, m.getOutBoundary().length);
    assertNotSame(block, m.getOutBoundary()[0]);
    assertSame(m.getOutBoundary()[0], m.getAllBoundary()[0]);

    m.add(new XPolygon[] { block });
    assertSamePixels(new Mask(twoParts(), new Point(0, 0)), m);
  }

  @Test public void masksWrittenWithAnObjectReadBackUnchanged() throws Exception {
    Mask m = new Mask(twoParts(), new Point(7, 9));
    m.getAllBoundary();
    // The mask is stored at frame 4, the frame getMask(4) reads back.
    VideoObject vo = new VideoObject(4, m);
    vo.addMask(5, new Mask(new Rectangle(1, 2, 3, 4)));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    vo.write(new DataOutputStream(bytes));
    VideoObject back = new VideoObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                                       new Hashtable(), true);
    assertSamePixels(m, back.getMask(4));
    // All three outlines, the two outer ones and the hole, come back with the read mask.
    assertEquals(3, back.getOutlines(4).length);
    assertEquals(new Rectangle(1, 2, 3, 4), back.getBoundingBox(5));
  }

  static int count(Mask m) {
    int n = 0;
    for (boolean[] row : m.getMask())
      for (boolean b : row) if (b) n++;
    return n;
  }
}
