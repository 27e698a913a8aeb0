/*
 * Keeps a polygon whose bounding box is built lazily by getBBox and cleared by scale, addPoint,
 * setPoint and translate, so the next getBBox call recomputes it from the current vertices.
 * contains first rejects points outside that box, then tries Polygon's own test, and finally walks
 * every edge so that points lying on the outline also count.
 */
package image;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

// Polygon that caches its bounding box and keeps the inherited member
// variable bounds, used by contains to speed up the checking, in step
// with it whenever the polygon is manipulated.


 public class XPolygon extends Polygon {
  /**
   * Null marks the box as stale; getBBox rebuilds it and also assigns it to bounds.
   */
  private Rectangle bbox=null;
  // Constructors
  public XPolygon(){ }

  public XPolygon(int[] x, int[] y, int npoints){
   super(x,y,npoints);
  }

  public XPolygon(Polygon p)
  {
    super(p.xpoints,p.ypoints,p.npoints);
  }


  public final void scale(double pScaling) {
    if(pScaling <= 0) return; // don't allow mirroring or collapse to 0
    bbox=null;
    for(int c = 0; c < npoints; c++) {
      // Each coordinate is rounded separately, e.g. 3 scaled by 1.5 gives 4.5, which rounds to 5.
      xpoints[c] = (int)Math.round(xpoints[c] * pScaling);
      ypoints[c] = (int)Math.round(ypoints[c] * pScaling);
    }
  }

 // points lying on an edge also count as inside
 public final boolean contains(int xp,int yp){
  int x1,y1,x2,y2;
  Rectangle bb=getBBox();

  if (!bb.contains(xp,yp)) return false;

  // Polygon's own test can reject boundary points, so a false result here still falls through to
  // the edge walk below.
  if (bb.width>1 && bb.height>1){
   if (super.contains(xp,yp)) return true;
  }

  // Starting from the last vertex makes the first edge the closing edge back to vertex 0.
  x1=xpoints[npoints-1];
  y1=ypoints[npoints-1];
  for (int i=0;i<npoints;i++){
   x2=xpoints[i];
   y2=ypoints[i];
   if (x2==x1) {
    if (x1==xp)
     if ((yp>=y1 && yp<=y2)||(yp>=y2&&yp<=y1)) return true;
   }else if (y2==y1){
    if (y1==yp)
     if ((xp>=x1 && xp<=x2)||(xp>=x2&&xp<=x1)) return true;
   }else{
    if ((yp>=y1 && yp<=y2)||(yp>=y2&&yp<=y1)){
     if ((xp>=x1 && xp<=x2)||(xp>=x2&&xp<=x1)){
      // A cross-product test for collinearity; e.g. edge (0,0)-(4,2) and point (2,1) give 4*1-2*2
      // = 0 on the left and 0 on the right, so the point is accepted.
      if ((x2-x1)*yp-(y2-y1)*xp==(x2-x1)*y1-(y2-y1)*x1) return true;
     }
    }
   }
   x1=x2;
   y1=y2;
  }
  return false;
 }

 public final boolean contains(Point p1){
  return contains(p1.x,p1.y);
 }

 /**
  * True only when every vertex of a lies inside or on this polygon and no vertex of this polygon
  * lies inside or on a.
  */
 public final boolean contains(XPolygon a){
  for (int i=0;i<a.npoints;i++){
   if (!contains(a.xpoints[i],a.ypoints[i])) return false;
  }
  for (int i=0;i<npoints;i++){
   if (a.contains(xpoints[i],ypoints[i])) return false;
  }
  return true;
 }


 public final Rectangle getBBox(){
  if (bbox==null){
   if (npoints>0){
    int min_x=999999,min_y=999999,max_x=-1,max_y=-1;
    for (int i=0;i<npoints;i++){
     if (min_x>xpoints[i]) min_x=xpoints[i];
     if (min_y>ypoints[i]) min_y=ypoints[i];
     if (max_x<xpoints[i]) max_x=xpoints[i];
     if (max_y<ypoints[i]) max_y=ypoints[i];
    }
    // The +1 makes the box include both extreme pixels, e.g. x from 2 to 5 gives width 4.
    bbox=new Rectangle(min_x,min_y,max_x-min_x+1,max_y-min_y+1);
    bounds=bbox;
   }else bounds=bbox=new Rectangle();
  }
  return bbox;
 }

 public final void addPoint(int x,int y){
  bbox=null;
  super.addPoint(x,y);
 }

 public final void setPoint(int i,int x,int y){
  xpoints[i]=x;
  ypoints[i]=y;
  bbox=null;
 }

 public final void translate(int x,int y){
  bbox=null;
  super.translate(x,y);
 }
}
