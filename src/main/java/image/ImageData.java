/*
 * Holds one frame as packed 0xRRGGBB ints, filled either from a binary P5/P6 stream or from a
 * row-major gray byte array, with width and height fixed at construction. pg, getIntensityMap and
 * getLuvImage derive gray levels or L*u*v* from that array on demand, while spg, spc and drawline
 * overwrite pixels in place. getImage and savePGM hand the pixels to ImageIO for scaling or for a
 * P5 file. Pixels are addressed as y*w+x with no bounds checks except in drawline, so callers keep
 * coordinates inside col() by row().
 */
package image;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One frame in memory, read from a binary PPM (P6) or PGM (P5) file.
 * Pixels are kept as 0xRRGGBB; a gray image has r = g = b.
 */
 public class ImageData {

 private int w, h;
 private int[] rgb;

 // CIE D65 white point and sRGB to linear table, for getLuvImage
 static final double XN = 0.950456, YN = 1.0, ZN = 1.088754;
 /**
  * The white point's u' and v' chromaticities, subtracted in getLuvImage so that white maps to u*
  * = v* = 0.
  */
 static final double UN = 4*XN/(XN+15*YN+3*ZN), VN = 9*YN/(XN+15*YN+3*ZN);
 static double[] linear = new double[256];
 static {
  // Undoes the sRGB gamma once per 8-bit level: 10 gives 0.039, below 0.04045, so 0.039/12.92 ≈
  // 0.003, and 128 gives ((0.502+0.055)/1.055)^2.4 ≈ 0.216.
  for (int i=0; i<256; i++) {
   double c = i/255.0;
   linear[i] = (c <= 0.04045) ? c/12.92 : Math.pow((c+0.055)/1.055, 2.4);
  }
 }

 public ImageData(String file) throws IOException {
  InputStream is = new BufferedInputStream(new FileInputStream(file));
  try {
   // Closing in finally releases the file even when the header is rejected.
   read(is);
  } finally {
   is.close();
  }
 }

 public ImageData(byte[] gray, int rows, int cols) {
  h = rows; w = cols;
  rgb = new int[w*h];
  for (int i=0; i<w*h; i++) {
   // Masking turns the signed byte back into 0..255, so byte -56 becomes gray 200.
   int g = gray[i] & 0xff;
   rgb[i] = (g << 16) | (g << 8) | g;
  }
 }

 private void read(InputStream is) throws IOException {
  if (is.read() != 'P') throw new IOException("not a PPM/PGM file");
  int type = is.read();
  if (type != '5' && type != '6') throw new IOException("not a binary PPM/PGM file");
  boolean gray = (type == '5');
  w = header(is);
  h = header(is);
  // Samples are rescaled to 0..255: with max 15, a sample of 15 becomes 255 and 7 becomes 119.
  int max = header(is);
  // A max above 255 would mean two-byte samples, which this reader does not handle.
  if (w <= 0 || h <= 0 || max <= 0 || max > 255)
   throw new IOException("unsupported image header");
  int n = gray ? 1 : 3;
  // Gray files hold one byte per pixel and colour files hold three, so k below advances by 1 or 3
  // per pixel.
  byte[] b = new byte[w*h*n];
  // readFully throws EOFException when the file holds fewer bytes than the header promises.
  new DataInputStream(is).readFully(b);
  rgb = new int[w*h];
  for (int i=0, k=0; i<w*h; i++) {
   int r = (b[k++] & 0xff)*255/max;
   int g = gray ? r : (b[k++] & 0xff)*255/max;
   int bl = gray ? r : (b[k++] & 0xff)*255/max;
   rgb[i] = (r << 16) | (g << 8) | bl;
  }
 }

 /* next decimal number of a header, skipping white space and comments; eats one white space after it */
 private static int header(InputStream is) throws IOException {
  // Comments run from '#' to the end of the line; an end of stream reads as -1, fails the digit
  // test and raises the IOException.
  int c = is.read();
  while (c == '#' || Character.isWhitespace(c)) {
   if (c == '#') while (c != '\n' && c != -1) c = is.read();
   c = is.read();
  }
  int v = 0;
  if (c < '0' || c > '9') throw new IOException("bad image header");
  while (c >= '0' && c <= '9') {
   v = v*10 + (c-'0');
   // Reading the character after the digits consumes the single white space that ends the header,
   // so the binary samples begin right after the max value.
   c = is.read();
  }
  return v;
 }

 public int col() { return w; }

 public int row() { return h; }

 /* gray level 0..255 */
 public int pg(int x, int y) {
  return gray(rgb[y*w+x]);
 }

 private static int gray(int p) {
  int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
  // A pixel with equal channels keeps its exact level, so gray input round-trips; otherwise the
  // 0.299/0.587/0.114 weights are rounded, so (255,0,0) gives 76.
  if (r == g && g == b) return r;
  return (int)(0.299f*r + 0.587f*g + 0.114f*b + 0.5f);
 }

 public void spg(int x, int y, byte v) {
  int g = v & 0xff;
  rgb[y*w+x] = (g << 16) | (g << 8) | g;
 }

 public void spc(int x, int y, int argb) {
  // The alpha byte is dropped, keeping every stored pixel in 0xRRGGBB form.
  rgb[y*w+x] = argb & 0xffffff;
 }

 public float[][] getIntensityMap() {
  return getIntensityMap(new Rectangle(0, 0, w, h));
 }

 /* gray levels of the window r, [r.height][r.width] */
 public float[][] getIntensityMap(Rectangle r) {
  // The window must lie inside the image, or pg indexes outside the pixel array.
  float[][] m = new float[r.height][r.width];
  for (int y=0; y<r.height; y++)
   for (int x=0; x<r.width; x++)
    m[y][x] = pg(x+r.x, y+r.y);
  return m;
 }

 /* CIE L*u*v* of the window r, [r.height][r.width][3]; the whole image for null */
 public float[][][] getLuvImage(Rectangle r) {
  if (r == null) r = new Rectangle(0, 0, w, h);
  float[][][] luv = new float[r.height][r.width][3];
  for (int y=0; y<r.height; y++)
   for (int x=0; x<r.width; x++) {
    int p = rgb[(y+r.y)*w+x+r.x];
    double R = linear[(p >> 16) & 0xff], G = linear[(p >> 8) & 0xff], B = linear[p & 0xff];
    double X = 0.412453*R + 0.357580*G + 0.180423*B;
    double Y = 0.212671*R + 0.715160*G + 0.072169*B;
    double Z = 0.019334*R + 0.119193*G + 0.950227*B;
    double yr = Y/YN;
    // The cube root is used above 0.008856 and the linear part below, so white (yr = 1) gives L =
    // 100.
    double L = (yr > 0.008856) ? 116*Math.cbrt(yr) - 16 : 903.3*yr;
    double d = X + 15*Y + 3*Z;
    float[] v = luv[y][x];
    v[0] = (float)L;
    // d is 0 only for black, whose u and v stay at the array's initial 0.
    if (d > 0) {
     v[1] = (float)(13*L*(4*X/d - UN));
     v[2] = (float)(13*L*(9*Y/d - VN));
    }
   }
  return luv;
 }

 /* the frame as a java.awt.Image, scaled by scale */
 public Image getImage(float scale) {
  BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
  b.setRGB(0, 0, w, h, rgb, 0, w);
  // This is the package's ImageIO, which returns the same image when the scale leaves its size
  // unchanged.
  return ImageIO.scale(b, scale);
 }

 /* a line of gray level v, clipped to the image */
 public void drawline(int x1, int y1, int x2, int y2, byte v) {
  // Integer Bresenham line: err tracks the distance from the true line, and each step moves along
  // x, y or both.
  int dx = Math.abs(x2-x1), dy = Math.abs(y2-y1);
  int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
  int err = dx-dy;
  while (true) {
   // Points off the image are skipped one by one, so a partly visible line still has its visible
   // part drawn.
   if (x1 >= 0 && y1 >= 0 && x1 < w && y1 < h) spg(x1, y1, v);
   if (x1 == x2 && y1 == y2) break;
   int e2 = 2*err;
   if (e2 > -dy) { err -= dy; x1 += sx; }
   if (e2 < dx) { err += dx; y1 += sy; }
  }
 }

 public void savePGM(String file) throws IOException {
  byte[] b = new byte[w*h];
  // Colour pixels are reduced to gray with the same rounding that pg uses.
  for (int i=0; i<w*h; i++) b[i] = (byte) gray(rgb[i]);
  FileOutputStream fo = new FileOutputStream(file);
  try {
   ImageIO.savePGM(fo, b, w, h);
  } finally {
   fo.close();
  }
 }

}
