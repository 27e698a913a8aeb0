package image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A binary mask placed in the frame. It keeps the tight box of its set
 * pixels: m[y][x] is the pixel (ul.x+x, ul.y+y). An empty mask is one unset
 * pixel at ul.
 * Boundaries are closed chains of pixel coordinates: one per 8-connected
 * component (outer) and one per hole (inner, traced on the hole's pixels).
 * They are kept until the mask changes, so the same objects come back.
 */
 public class Mask implements Serializable {

 private static final long serialVersionUID = 1L;

 // clockwise neighbours, y down: E, SE, S, SW, W, NW, N, NE
 private static final int[] DX8 = { 1, 1, 0, -1, -1, -1, 0, 1 };
 private static final int[] DY8 = { 0, 1, 1, 1, 0, -1, -1, -1 };
 // clockwise 4-neighbours: E, S, W, N
 private static final int[] DX4 = { 1, 0, -1, 0 };
 private static final int[] DY4 = { 0, 1, 0, -1 };

 private boolean[][] m;
 private Point ul;
 private transient XPolygon[] outb, inb, allb;

 public Mask(boolean[][] m, Point ul) {
  set(m, ul.x, ul.y);
 }

 public Mask(XPolygon p) {
  this(new XPolygon[] { p });
 }

 /* the pixels the polygons contain; a polygon inside another of the list is a hole */
 public Mask(XPolygon[] ps) {
  Rectangle bb = null;
  for (int i=0; i<ps.length; i++) {
   // Null and empty polygons are skipped in both passes.
   if (ps[i] == null || ps[i].npoints == 0) continue;
   if (bb == null) bb = new Rectangle(ps[i].getBBox());
   else bb.add(ps[i].getBBox());
  }
  // With no usable polygon, the result is the empty mask at 0,0.
  if (bb == null) {
   set(new boolean[1][1], 0, 0);
   return;
  }
  boolean[][] a = new boolean[bb.height][bb.width];
  for (int i=0; i<ps.length; i++) {
   if (ps[i] == null || ps[i].npoints == 0) continue;
   Rectangle r = ps[i].getBBox();
   // contains toggles the pixel, so a pixel inside two polygons ends unset. A nested polygon
   // therefore cuts a hole, and overlapping ones cancel where they overlap.
   for (int y=r.y; y<r.y+r.height; y++)
    for (int x=r.x; x<r.x+r.width; x++)
     if (ps[i].contains(x, y)) a[y-bb.y][x-bb.x] = !a[y-bb.y][x-bb.x];
  }
  set(a, bb.x, bb.y);
 }

 public Mask(Rectangle r) {
  boolean[][] a = new boolean[r.height][r.width];
  for (int y=0; y<r.height; y++)
   for (int x=0; x<r.width; x++) a[y][x] = true;
  set(a, r.x, r.y);
 }

 /* crops a to the box of its set pixels and drops the boundaries */
 private void set(boolean[][] a, int x0, int y0) {
  // maxx stays -1 only when no pixel is set.
  int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = -1, maxy = -1;
  for (int y=0; y<a.length; y++)
   for (int x=0; x<a[y].length; x++)
    if (a[y][x]) {
     if (x < minx) minx = x;
     if (x > maxx) maxx = x;
     if (y < miny) miny = y;
     if (y > maxy) maxy = y;
    }
  // Boundaries are dropped on every change so trace rebuilds them.
  outb = inb = allb = null;
  if (maxx < 0) {
   m = new boolean[1][1];
   ul = new Point(x0, y0);
   return;
  }
  m = new boolean[maxy-miny+1][maxx-minx+1];
  for (int y=miny; y<=maxy; y++)
   System.arraycopy(a[y], minx, m[y-miny], 0, maxx-minx+1);
  ul = new Point(x0+minx, y0+miny);
 }

 public boolean[][] getMask() {
  boolean[][] a = new boolean[m.length][];
  // Rows are cloned, so callers cannot change the mask behind its cached boundaries.
  for (int y=0; y<m.length; y++) a[y] = (boolean[]) m[y].clone();
  return a;
 }

 public Point getUL() { return new Point(ul); }

 public Rectangle getBoundingBox() {
  // An empty mask reports a 1x1 box at ul.
  return new Rectangle(ul.x, ul.y, m[0].length, m.length);
 }

 /* the pixel at image coordinates (x,y); false outside */
 public boolean imgxy(int x, int y) {
  x -= ul.x; y -= ul.y;
  return y >= 0 && x >= 0 && y < m.length && x < m[0].length && m[y][x];
 }

 public XPolygon[] getOutBoundary() {
  trace();
  return outb;
 }

 public XPolygon[] getInBoundary() {
  trace();
  return inb;
 }

 public XPolygon[] getAllBoundary() {
  trace();
  return allb;
 }

 /* clears the pixels p encloses when p is one of this mask's boundaries */
 public boolean remove(Polygon p) {
  // The match is by identity: p must be an object a boundary getter returned, not an equal
  // polygon.
  XPolygon[] all = getAllBoundary();
  for (int i=0; i<all.length; i++)
   if (all[i] == p) {
    boolean[][] a = getMask();
    for (int y=0; y<a.length; y++)
     for (int x=0; x<a[0].length; x++)
      if (all[i].contains(x+ul.x, y+ul.y)) a[y][x] = false;
    set(a, ul.x, ul.y);
    return true;
   }
  return false;
 }

 /* the union of this mask and new Mask(ps) */
 public void add(XPolygon[] ps) {
  Mask o = new Mask(ps);
  // The union may include an empty mask's lone pixel at ul; set crops it away again.
  Rectangle r = getBoundingBox().union(o.getBoundingBox());
  boolean[][] a = new boolean[r.height][r.width];
  for (int y=0; y<r.height; y++)
   for (int x=0; x<r.width; x++)
    a[y][x] = imgxy(x+r.x, y+r.y) || o.imgxy(x+r.x, y+r.y);
  set(a, r.x, r.y);
 }

 /* a frame-sized P5 file, 255 where m placed at ul is set */
 public static void savePGM(String file, boolean[][] m, Point ul, Dimension frame) {
  byte[] b = new byte[frame.width*frame.height];
  for (int y=0; y<m.length; y++)
   for (int x=0; x<m[y].length; x++) {
    int fx = x+ul.x, fy = y+ul.y;
    // Pixels outside the frame are dropped.
    if (m[y][x] && fx >= 0 && fy >= 0 && fx < frame.width && fy < frame.height)
     b[fy*frame.width+fx] = (byte) 255;
   }
  try {
   FileOutputStream fo = new FileOutputStream(file);
   ImageIO.savePGM(fo, b, frame.width, frame.height);
   fo.close();
  } catch (IOException e) { System.err.println(e.getMessage()); }
 }

 /* labels the components and the holes, and traces each once */
 private void trace() {
  // Boundaries are built once per mask state.
  if (allb != null) return;
  int h = m.length, w = m[0].length;
  // label[y+1][x+1], with a one pixel frame: components 1..n, holes n+1.., outside -1
  int[][] label = new int[h+2][w+2];
  int n = 0;
  for (int y=1; y<=h; y++)
   for (int x=1; x<=w; x++)
    if (m[y-1][x-1] && label[y][x] == 0) fill(label, x, y, ++n, true);
  // The corner of the frame is always unset. Everything reached from it, 4-connected, is outside;
  // 4-connected background against 8-connected pixels keeps a diagonal gap from joining the
  // outside to a hole.
  fill(label, 0, 0, -1, false);
  int holes = n;
  for (int y=1; y<=h; y++)
   for (int x=1; x<=w; x++)
    if (label[y][x] == 0) fill(label, x, y, ++holes, false);
  // the first pixel of each component or hole in raster order starts its chain
  boolean[] traced = new boolean[holes+1];
  outb = new XPolygon[n];
  // holes-n is the number of holes.
  inb = new XPolygon[holes-n];
  for (int y=1; y<=h; y++)
   for (int x=1; x<=w; x++) {
    int l = label[y][x];
    if (l > 0 && !traced[l]) {
     traced[l] = true;
     if (l <= n) outb[l-1] = chain(label, x, y, l, true);
     else inb[l-n-1] = chain(label, x, y, l, false);
    }
   }
  allb = new XPolygon[outb.length+inb.length];
  System.arraycopy(outb, 0, allb, 0, outb.length);
  System.arraycopy(inb, 0, allb, outb.length, inb.length);
 }

 private boolean set(int x, int y) {
  // Frame pixels and anything beyond read as unset.
  return y >= 1 && x >= 1 && y <= m.length && x <= m[0].length && m[y-1][x-1];
 }

 /* labels l the unlabelled pixels reached from (x,y): set ones 8-connected, unset ones 4-connected */
 private void fill(int[][] label, int x, int y, int l, boolean set) {
  int h = label.length, w = label[0].length;
  // A pixel is labelled before it is pushed, so it is pushed at most once and h*w entries suffice.
  int[] stack = new int[h*w];
  int top = 0;
  stack[top++] = y*w+x;
  label[y][x] = l;
  int k = set ? 8 : 4;
  while (top > 0) {
   int p = stack[--top];
   int px = p % w, py = p / w;
   for (int d=0; d<k; d++) {
    int nx = px + (set ? DX8[d] : DX4[d]), ny = py + (set ? DY8[d] : DY4[d]);
    // Only pixels of the same kind as the start pixel are followed.
    if (nx < 0 || ny < 0 || nx >= w || ny >= h || label[ny][nx] != 0 || set(nx, ny) != set)
     continue;
    label[ny][nx] = l;
    stack[top++] = ny*w+nx;
   }
  }
 }

 /* the closed chain around the pixels labelled l, starting at its first pixel (x,y) */
 private XPolygon chain(int[][] label, int x, int y, int l, boolean eight) {
  IntVector px = new IntVector(), py = new IntVector();
  int k = eight ? 8 : 4;
  int[] dx = eight ? DX8 : DX4, dy = eight ? DY8 : DY4;
  // the west neighbour of the first pixel is outside the component: search from the next one on
  int start = eight ? 5 : 3;
  int cx = x, cy = y, first = -1;
  while (true) {
   // The -1 removes the frame offset, and ul moves the point to image coordinates.
   px.add(cx-1+ul.x);
   py.add(cy-1+ul.y);
   int d = -1;
   for (int i=0; i<k; i++) {
    int t = (start+i) % k;
    // The one-pixel frame keeps every neighbour index inside label.
    if (label[cy+dy[t]][cx+dx[t]] == l) { d = t; break; }
   }
   if (d < 0) break; // a single pixel
   if (cx == x && cy == y) {
    if (first == d) {
     // back at the start, leaving the way it first left: the chain is closed
     return new XPolygon(px.v, py.v, px.number()-1);
    }
    // The first move from the start is the one that closes the chain when repeated. The start
    // pixel is then listed twice, hence number()-1 above.
    if (first < 0) first = d;
   }
   cx += dx[d]; cy += dy[d];
   // The next search backs up from the arrival direction: an even d goes to d-1 and an odd one to
   // d-2 among 8, or d-1 among 4. For example, arriving by E (0), the search starts at NE (7).
   start = eight ? (d + ((d & 1) == 0 ? 7 : 6)) % 8 : (d + 3) % 4;
  }
  // A single pixel yields a one-point chain.
  return new XPolygon(px.v, py.v, px.number());
 }

}
