package image;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Static image operations. Each returns new arrays and leaves its input as it was,
 * but quantize, which works in place.
 */
 public class ImageProc {

 /* offsets of a disc of radius r: dx*dx+dy*dy <= r*r */
 private static int[][] disc(float r) {
  // For r=1 this keeps the 5-pixel cross; for r=1.5 it keeps the full 3x3 square, since 2 <= 2.25.
  int n = (int) Math.floor(r);
  IntVector dx = new IntVector(), dy = new IntVector();
  for (int y=-n; y<=n; y++)
   for (int x=-n; x<=n; x++)
    if (x*x+y*y <= r*r) { dx.add(x); dy.add(y); }
  // Only number() entries of the growable storage are valid.
  int[][] d = new int[2][dx.number()];
  System.arraycopy(dx.v, 0, d[0], 0, dx.number());
  System.arraycopy(dy.v, 0, d[1], 0, dy.number());
  return d;
 }

 /* a pixel is set when any pixel of the disc around it is */
 static public boolean[][] dilation(boolean[][] m, float r) {
  int[][] d = disc(r);
  // An empty mask gives width 0 and an empty result.
  int h = m.length, w = h > 0 ? m[0].length : 0;
  boolean[][] o = new boolean[h][w];
  for (int y=0; y<h; y++)
   for (int x=0; x<w; x++) {
    // Each set pixel stamps the disc onto the output.
    if (!m[y][x]) continue;
    for (int i=0; i<d[0].length; i++) {
     int ny = y+d[1][i], nx = x+d[0][i];
     if (ny >= 0 && nx >= 0 && ny < h && nx < w) o[ny][nx] = true;
    }
   }
  return o;
 }

 /* a pixel stays set when every pixel of the disc around it is; outside counts as unset */
 static public boolean[][] erosion(boolean[][] m, float r) {
  int[][] d = disc(r);
  int h = m.length, w = h > 0 ? m[0].length : 0;
  boolean[][] o = new boolean[h][w];
  for (int y=0; y<h; y++)
   for (int x=0; x<w; x++) {
    if (!m[y][x]) continue;
    boolean all = true;
    // The scan stops at the first unset or outside pixel.
    for (int i=0; i<d[0].length && all; i++) {
     int ny = y+d[1][i], nx = x+d[0][i];
     all = ny >= 0 && nx >= 0 && ny < h && nx < w && m[ny][nx];
    }
    o[y][x] = all;
   }
  return o;
 }

 /* gaussian smoothing, separable, edges repeated */
 static public float[][] gaussianSmooth0(float[][] img, float sigma) {
  // The kernel reaches 3 sigma, and at least 1 pixel. For example, sigma 0.5 gives n=2 and 5 taps.
  int n = Math.max(1, (int) Math.ceil(3*sigma));
  float[] k = new float[2*n+1];
  float sum = 0;
  for (int i=-n; i<=n; i++) sum += k[i+n] = (float) Math.exp(-i*i/(2.0*sigma*sigma));
  // The weights sum to 1, so flat areas keep their level.
  for (int i=0; i<k.length; i++) k[i] /= sum;
  int h = img.length, w = img[0].length;
  float[][] t = new float[h][w], o = new float[h][w];
  for (int y=0; y<h; y++)
   for (int x=0; x<w; x++) {
    float s = 0;
    // Indices are clamped, so edge pixels repeat instead of reading outside.
    for (int i=-n; i<=n; i++) s += k[i+n]*img[y][Math.min(w-1, Math.max(0, x+i))];
    t[y][x] = s;
   }
  for (int y=0; y<h; y++)
   for (int x=0; x<w; x++) {
    float s = 0;
    for (int i=-n; i<=n; i++) s += k[i+n]*t[Math.min(h-1, Math.max(0, y+i))][x];
    o[y][x] = s;
   }
  return o;
 }

 /* mean of the size x size window around each pixel, clipped at the edges */
 static public float[][] averageSmooth(float[][] img, int size) {
  int h = img.length, w = img[0].length, r = size/2;
  float[][] o = new float[h][w];
  for (int y=0; y<h; y++)
   for (int x=0; x<w; x++) {
    float s = 0; int c = 0;
    // The window runs from y-r to y-r+size-1. An even size reaches one further up than down: size
    // 4 covers y-2..y+1.
    for (int j=Math.max(0, y-r); j<=Math.min(h-1, y-r+size-1); j++)
     for (int i=Math.max(0, x-r); i<=Math.min(w-1, x-r+size-1); i++) { s += img[j][i]; c++; }
    // c counts only pixels inside the image, so edge means divide by fewer.
    o[y][x] = s/c;
   }
  return o;
 }

 /* size of the hessian (second differences) of each pixel; 0 on flat areas and the border */
 static public float[][] hessianMap(float[][] img) {
  int h = img.length, w = img[0].length;
  float[][] o = new float[h][w];
  // The outer rows and columns keep 0 because they lack neighbours on one side.
  for (int y=1; y<h-1; y++)
   for (int x=1; x<w-1; x++) {
    float xx = img[y][x+1]-2*img[y][x]+img[y][x-1];
    float yy = img[y+1][x]-2*img[y][x]+img[y-1][x];
    float xy = (img[y+1][x+1]-img[y+1][x-1]-img[y-1][x+1]+img[y-1][x-1])/4;
    // The Frobenius norm counts xy twice because the hessian holds it in two places.
    o[y][x] = (float) Math.sqrt(xx*xx+yy*yy+2*xy*xy);
   }
  return o;
 }

 /* at most maxColours colours of the image, by leader clustering */
 static public float[][] palette(float[][][] data, int maxColours, float[] w, float thresh) {
  int h = data.length, wd = data[0].length;
  float[][] v = new float[h*wd][];
  for (int y=0; y<h; y++)
   for (int x=0; x<wd; x++) v[y*wd+x] = data[y][x];
  int subsamps = v.length > 10000 ? 10000 : 0;
  float[][] p = PubFunc.xkmeans(v, maxColours, w, thresh, null, subsamps, maxColours);
  // Only the first maxColours colours are kept.
  if (p.length > maxColours) {
   float[][] t = new float[maxColours][];
   System.arraycopy(p, 0, t, 0, maxColours);
   p = t;
  }
  return p;
 }

 /* each pixel, in place, to its nearest palette colour */
 static public void quantize(float[][][] data, float[][] palette, float[] w) {
  for (int y=0; y<data.length; y++)
   for (int x=0; x<data[y].length; x++) {
    int n = PubFunc.nearest(palette, data[y][x], w);
    // A negative index leaves the pixel as it was.
    if (n >= 0) System.arraycopy(palette[n], 0, data[y][x], 0, data[y][x].length);
   }
 }

 /* 3x3 median of each channel, clipped at the edges */
 static public float[][][] medianfilter(float[][][] data) {
  int h = data.length, w = data[0].length, dim = data[0][0].length;
  float[][][] o = new float[h][w][dim];
  for (int y=0; y<h; y++)
   for (int x=0; x<w; x++) {
    int y0 = Math.max(0, y-1), y1 = Math.min(h-1, y+1);
    int x0 = Math.max(0, x-1), x1 = Math.min(w-1, x+1);
    // The window holds 4, 6 or 9 values, fewer at corners and edges.
    float[] t = new float[(y1-y0+1)*(x1-x0+1)];
    for (int c=0; c<dim; c++) {
     int k = 0;
     for (int j=y0; j<=y1; j++)
      for (int i=x0; i<=x1; i++) t[k++] = data[j][i][c];
     o[y][x][c] = PubFunc.median(t);
    }
   }
  return o;
 }

 /* centroid of the pixels the polygons enclose; n[0] is their count */
 static public Point getCenter(XPolygon[] ps, int[] n) {
  Mask m = new Mask(ps);
  boolean[][] a = m.getMask();
  Point ul = m.getUL();
  long sx = 0, sy = 0; int c = 0;
  for (int y=0; y<a.length; y++)
   for (int x=0; x<a[0].length; x++)
    if (a[y][x]) { sx += x; sy += y; c++; }
  n[0] = c;
  // With no pixels, the upper-left corner is returned and n[0] is 0.
  if (c == 0) return new Point(ul);
  return new Point(ul.x + Math.round((float) sx/c), ul.y + Math.round((float) sy/c));
 }

 /* {aspect ratio (major/minor axis, >= 1), orientation angle, area} of the pixel set */
 static public float[] geo_features(boolean[][] m) {
  double sx = 0, sy = 0, n = 0;
  for (int y=0; y<m.length; y++)
   for (int x=0; x<m[y].length; x++)
    if (m[y][x]) { sx += x; sy += y; n++; }
  if (n == 0) return new float[] { 1, 0, 0 };
  double cx = sx/n, cy = sy/n, xx = 0, yy = 0, xy = 0;
  for (int y=0; y<m.length; y++)
   for (int x=0; x<m[y].length; x++)
    if (m[y][x]) { xx += (x-cx)*(x-cx); yy += (y-cy)*(y-cy); xy += (x-cx)*(y-cy); }
  // moments of unit square pixels: each adds 1/12 along both axes
  xx = xx/n + 1/12.0; yy = yy/n + 1/12.0; xy /= n;
  // major and minor are the eigenvalues of the covariance matrix.
  double root = Math.sqrt((xx-yy)*(xx-yy)/4 + xy*xy);
  double major = (xx+yy)/2 + root, minor = (xx+yy)/2 - root;
  // The 1/12 added above keeps minor >= 1/12, so a single pixel gives ratio 1 rather than a
  // division by 0. The angle is in radians from the x axis, with y pointing down.
  return new float[] { (float) Math.sqrt(major/minor),
                       (float) (0.5*Math.atan2(2*xy, xx-yy)), (float) n };
 }

 /* length of the closed outline */
 static public float perimeter(XPolygon p) {
  double s = 0;
  for (int i=0; i<p.npoints; i++) {
   // The last vertex joins the first.
   int j = (i+1) % p.npoints;
   s += Math.hypot(p.xpoints[j]-p.xpoints[i], p.ypoints[j]-p.ypoints[i]);
  }
  return (float) s;
 }

 /* some pixel lies in both */
 static public boolean areIntersected(XPolygon a, XPolygon b) {
  // Disjoint boxes give a negative width or height, so the loops do not run.
  Rectangle r = a.getBBox().intersection(b.getBBox());
  for (int y=r.y; y<r.y+r.height; y++)
   for (int x=r.x; x<r.x+r.width; x++)
    if (a.contains(x, y) && b.contains(x, y)) return true;
  return false;
 }

 /* the outlines come within d pixels of each other */
 static public boolean areNeighbors(XPolygon a, XPolygon b, int d) {
  // Both directions are checked because a vertex of b can come near an edge of a while no vertex
  // of a comes near b.
  return near(a, b, d) || near(b, a, d);
 }

 /* some vertex of a lies within d of some edge of b */
 private static boolean near(XPolygon a, XPolygon b, int d) {
  for (int i=0; i<a.npoints; i++)
   for (int j=0; j<b.npoints; j++) {
    int k = (j+1) % b.npoints;
    double ex = b.xpoints[k]-b.xpoints[j], ey = b.ypoints[k]-b.ypoints[j];
    double px = a.xpoints[i]-b.xpoints[j], py = a.ypoints[i]-b.ypoints[j];
    double len = ex*ex+ey*ey;
    // The projection is clamped onto the segment; a zero-length edge reduces to distance from its
    // point.
    double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px*ex+py*ey)/len));
    double dx = px-t*ex, dy = py-t*ey;
    // Squares are compared, which avoids a square root.
    if (dx*dx+dy*dy <= d*d) return true;
   }
  return false;
 }

}
