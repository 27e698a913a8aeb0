/*
 * Writes a generated two-tone frame as PPM and checks how ImageData reads it: size, RGB pixels,
 * gray levels against the standard luma weights, a PGM round trip and the half-scale image. It
 * also checks that windowed intensity and Luv maps match the whole maps, the Luv values of white,
 * black and red, and the failures on missing or non-binary files. frame() is the shared fixture.
 */
package image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageDataTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final int W = 64, H = 56;

  ImageData frame() throws IOException {
    File f = tmp.newFile();
    FileOutputStream os = new FileOutputStream(f);
    ImageIO.savePPM(os, Frames.frame(0, W, H, true), W, H);
    os.close();
    return new ImageData(f.getPath());
  }

  @Test public void ppmAndPgmReadBackWithTheirPixelsAndGrayLevels() throws IOException {
    int[] rgb = Frames.frame(0, W, H, true);
    ImageData d = frame();
    assertEquals(W, d.col());
    assertEquals(H, d.row());
    BufferedImage b = (BufferedImage) d.getImage(1f);
    File pgm = tmp.newFile();
    d.savePGM(pgm.getPath());
    ImageData g = new ImageData(pgm.getPath());
    for (int y = 0; y < H; y++)
      for (int x = 0; x < W; x++) {
        int p = rgb[y*W+x];
        assertEquals(p, b.getRGB(x, y) & 0xffffff);
        // The rounded luma must match ImageData's gray level within 1.
        int gray = Math.round(0.299f*(p >> 16) + 0.587f*((p >> 8) & 255) + 0.114f*(p & 255));
        assertEquals(gray, d.pg(x, y), 1);
        assertEquals(d.pg(x, y), g.pg(x, y));
      }
    // A scale of 0.5 halves the 64-pixel width to 32.
    assertEquals(W/2, d.getImage(0.5f).getWidth(null));
  }

  @Test public void windowsAreTheSamePixelsOfTheWholeMaps() throws IOException {
    ImageData d = frame();
    Rectangle r = new Rectangle(13, 20, 30, 17);
    float[][] g = d.getIntensityMap(), gw = d.getIntensityMap(r);
    float[][][] l = d.getLuvImage(null), lw = d.getLuvImage(r);
    assertEquals(r.height, gw.length);
    assertEquals(r.width, lw[0].length);
    for (int y = 0; y < r.height; y++)
      for (int x = 0; x < r.width; x++) {
        // Window pixel (x, y) must equal whole-map pixel (x + 13, y + 20).
        assertEquals(g[y+r.y][x+r.x], gw[y][x], 0f);
        assertArrayEquals(l[y+r.y][x+r.x], lw[y][x], 0f);
      }
  }

  @Test public void whiteIsLightnessHundredAndBlackZero() {
    // Two gray bytes, 255 and 0, form an image of one row and two columns.
    ImageData d = new ImageData(new byte[] { (byte) 255, 0 }, 1, 2);
    float[][][] l = d.getLuvImage(null);
    assertArrayEquals(new float[] { 100, 0, 0 }, l[0][0], 0.1f);
    assertArrayEquals(new float[] { 0, 0, 0 }, l[0][1], 0f);
    d.spc(1, 0, 0xff0000);
    // The expected lightness is that of pure sRGB red, about 53.2.
    assertEquals(53.2f, d.getLuvImage(null)[0][1][0], 0.5f); // sRGB red
  }

  @Test public void missingOrForeignFilesThrow() throws IOException {
    File txt = tmp.newFile();
    // The text P3 form of PPM is written here, and reading it, like reading a missing file, must
    // throw IOException.
    new FileOutputStream(txt).write("P3\n1 1\n255\n0 0 0\n".getBytes());
    for (String f : new String[] { txt.getPath() + ".none", txt.getPath() })
      try {
        new ImageData(f);
        fail(f);
      } catch (IOException e) { }
    // ImageIO.getImage returns null for a missing file instead of throwing.
    assertEquals(null, ImageIO.getImage(txt.getPath() + ".none", null, 1f));
  }
}
