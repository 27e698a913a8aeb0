/*
 * Fits global motion models to a grid of block motion vectors and applies them to region masks.
 * affineEstimate and egoEstimate keep the vectors of blocks inside a mask (or, with compMask,
 * outside it) and solve least-squares systems for the parameters. They return six affine or eight
 * quadratic parameters, followed by the mean vector. compensate and egocompensate move every point
 * of a mask's boundary polygons by the matching model and rebuild a Mask, with each point clamped
 * to the window; their boolean[][] overloads also write the new upper-left corner into the
 * caller's Point. MCError and EGOMCError score a parameter set by the mean absolute difference
 * between each current pixel and its model-displaced pixel in the previous image. All methods are
 * static and share no state.
 */
package feature;

import VisualNumerics.math.DoubleMatrix;

import image.Mask;
import image.XPolygon;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;

/**
 * Parameter layout used throughout: horizontal displacement = p0 + p1*x + p2*y and vertical
 * displacement = p3 + p4*x + p5*y, where x and y are absolute coordinates in the same units as the
 * mask.
 */
public class AffineModel {

  // estimate the 6 affine parameters for the global motion model;
  //   params[6], params[7] hold the mean motion vector
  //   blocks with MV[][][0] >= 99 are ignored
  public static final float[] affineEstimate(float[][][] MV,
					     Point MVoffset,
					     boolean[][] mask,
					     Point maskOffset,
					     boolean compMask) {
    int i, j;
    // Entries 1, 2, 4 and 5 stay zero unless the full fit runs; when N is 0 all eight entries stay
    // zero.
    float[] params = new float[8];
    float xSum = 0, ySum = 0, v0Sum = 0, v1Sum = 0;
    float x2Sum = 0, y2Sum = 0, xySum = 0;
    float xv0Sum = 0, xv1Sum = 0;
    float yv0Sum = 0, yv1Sum = 0;
    int N = 0;

    // MV is indexed [row][column][component]; component 0 is the horizontal displacement and
    // component 1 the vertical one. Reading MV[0] needs at least one row.
    int blkh = MV.length;
    int blkw = MV[0].length;
    int xoffset, yoffset;

    // Block (i, j) sits at absolute position (MVoffset.x + j, MVoffset.y + i), and that position
    // is looked up in the mask.
    for (i = 0, yoffset = MVoffset.y; i < blkh; i++, yoffset++) {
      for (j = 0, xoffset = MVoffset.x; j < blkw; j++, xoffset++) {
	// A horizontal component of 99 or more marks a block without a usable vector.
	if (!(MV[i][j][0] >= 99f)) {
	  // The bounds tests come before the array read, and && short-circuits, so positions outside
	  // the mask array count as outside the mask instead of throwing.
	  boolean inMask = (yoffset >= maskOffset.y) && (xoffset >= maskOffset.x) &&
	                   (yoffset - maskOffset.y < mask.length) && (xoffset - maskOffset.x < mask[0].length) &&
	                   mask[yoffset-maskOffset.y][xoffset-maskOffset.x];
	  // With compMask false the fit uses the blocks inside the mask; with compMask true it uses
	  // the blocks outside it.
	  if ((!compMask && inMask) || (compMask && !inMask)) {
	    xSum    += xoffset;
	    ySum    += yoffset;
	    v0Sum   += MV[i][j][0];
	    v1Sum   += MV[i][j][1];
	    x2Sum   += xoffset * xoffset;
            y2Sum   += yoffset * yoffset;
	    xySum   += yoffset * xoffset;
	    xv0Sum  += xoffset * MV[i][j][0];
	    xv1Sum  += xoffset * MV[i][j][1];
	    yv0Sum  += yoffset * MV[i][j][0];
	    yv1Sum  += yoffset * MV[i][j][1];
	    N++;
	  }
	}
      }
    }

    if (N > 0) {
      float x2avg, y2avg, xyavg, xavg, yavg, v0avg, v1avg;

      xavg = xSum / N;
      yavg = ySum / N;
      v0avg = v0Sum / N;
      v1avg = v1Sum / N;
      params[6] = v0avg;
      params[7] = v1avg;

      // now solve for the parameters
      x2avg = x2Sum - xavg * xavg * N;
      // From here on, as for x2avg above, the values are centered sums. For example, y2Sum − N·ȳ²
      // = Σ(y−ȳ)², and xv0Sum becomes Σ(x−x̄)(v0−v̄0). Centering removes the intercept, so each
      // component needs only a 2x2 solve.
      y2avg = y2Sum - yavg * yavg * N;
      xyavg = xySum - xavg * yavg * N;
      xv0Sum -= xavg * v0avg * N;
      xv1Sum -= xavg * v1avg * N;
      yv0Sum -= N * yavg * v0avg;
      yv1Sum -= N * yavg * v1avg;

      // Determinant of the 2x2 matrix [[x2avg, xyavg], [xyavg, y2avg]]. It is zero when all
      // samples are collinear; for example, a single row of blocks gives y2avg = 0.
      float det = y2avg * x2avg - xyavg * xyavg;
      
      // Fallback to pure translation: with fewer than 8 vectors or a near-singular system, the
      // intercepts take the mean vector and the linear terms stay zero.
      if ((det > -0.000001 && det < 0.000001) || (N < 8)) {
	params[0] = params[6];
	params[3] = params[7];
      }
      else {      
	// Cramer's rule gives the slopes, then the intercept makes the plane pass through the mean.
	// Example: a 3x3 block grid at x, y = 0..2 with v0 = 2 + 0.1x gives x2avg = y2avg = 6, xyavg =
	// 0, det = 36 and centered xv0Sum = 0.6. So params[1] = 0.1, params[2] = 0 and params[0] = 2.1
	// − 0.1 = 2.
	params[1] = (y2avg * xv0Sum - xyavg * yv0Sum) / det;
	params[2] = (x2avg * yv0Sum - xyavg * xv0Sum) / det;
	params[0] = v0avg - params[1] * xavg - params[2] * yavg;
	// Same solve for the vertical component, filling params[4], [5] and [3].
	params[4] = (y2avg * xv1Sum - xyavg * yv1Sum) / det;
	params[5] = (x2avg * yv1Sum - xyavg * xv1Sum) / det;
	params[3] = v1avg - params[4] * xavg - params[5] * yavg;
      }
    }

    return params;
  }



  // Translate the mask by (dx,dy) and clip it to the window; a 1x1 mask is returned if nothing remains
  public static final boolean[][] translate(boolean[][] mask,
				Point offset,
				int dx, int dy,
				Dimension winSize) {
    // (x1, y1) and (x2, y2) are the inclusive corners of the shifted mask in window coordinates.
    int y1,x1,y2,x2;
    x1 = offset.x+dx;
    y1 = offset.y+dy;
    x2 = x1+mask[0].length-1;
    y2 = y1+mask.length-1;
    // If the shifted rectangle lies wholly outside the window, the code skips to the 1x1 result
    // and leaves offset unchanged.
    if (!(x1 >= winSize.width || x2 < 0 || y1 >= winSize.height || y2 < 0)) {
      if (x1 < 0) {
	x1 = 0;
      }
      if (x2 >= winSize.width) {
	x2 = winSize.width-1;
      }
      if (y1 < 0) {
	y1 = 0;
      }
      if (y2 >= winSize.height) {
	y2 = winSize.height-1;
      }

      boolean[][] newMap = new boolean[y2-y1+1][x2-x1+1];

      // Counts of rows and columns cut off at the top and left. Example: offset.x = 2 and dx = −5
      // give x1 = −3, clipped to 0, so xoff = 3 and result column 0 reads mask column 3.
      int yoff = y1-offset.y-dy;
      int xoff = x1-offset.x-dx;
      for (int i = 0; i <= y2-y1; i++) {
	for (int j = 0; j <= x2-x1; j++) {
	  if (mask[i+yoff][j+xoff]) {
	    newMap[i][j] = true;
	  }
	}
      }
      // The caller's Point is changed in place to the new upper-left corner.
      offset.x = x1;
      offset.y = y1;
      return newMap;
    }
    // A single false cell stands for an empty result.
    return new boolean[1][1];
  }



  // Apply the affine motion to the mask and update its offset
  public static final boolean[][] compensate(boolean[][] mask,
				Point offset,
				float[] params,
				Dimension winSize) {
    // A mask with no boundary gives null, as the Mask overload does.
    Mask comp = compensate(new Mask(mask, offset), params, winSize);
    // In this case offset is left untouched.
    if (comp == null) return null;

    // update the mask offset
    Point p = comp.getUL();
    offset.x = p.x;
    offset.y = p.y;

    return comp.getMask();
  }



  // Apply the affine motion to the mask boundary, clipping points to the window
  public static final Mask compensate(Mask m,
				float[] params,
				Dimension winSize) {
    int x, xnew, y, ynew;
    // Each boundary polygon is mapped separately and keeps its point count.
    XPolygon[] boundary = m.getAllBoundary();

    // A missing or empty boundary prints a message to stderr and returns null.
    if (boundary == null || boundary.length == 0) {
      System.err.println("Invalid mask for motion compensation!");
      return null;
    }

    // compute the compensated polygons
    XPolygon[] polys = new XPolygon[boundary.length];

    for (int i = 0; i < boundary.length; i++) {
      Polygon curPoly = boundary[i];
      XPolygon newPoly = new XPolygon();

      for (int j = 0; j < curPoly.npoints; j++) {
	x = curPoly.xpoints[j];
	y = curPoly.ypoints[j];

	// The model gives a displacement that is added to the point. Example: params[0] = 3 with all
	// other terms zero moves (10, 20) to (13, 20).
	xnew = Math.round(x+params[0]+params[1]*x+params[2]*y);
	ynew = Math.round(y+params[3]+params[4]*x+params[5]*y);

	// error protection
	if (xnew < 0) xnew = 0;
	// Clamping to [0, width−1] × [0, height−1] keeps every vertex inside the window; vertices that
	// fall outside collapse onto the border.
	if (xnew >= winSize.width) xnew = winSize.width-1;
	if (ynew < 0) ynew = 0;
	if (ynew >= winSize.height) ynew = winSize.height-1;

	newPoly.addPoint(xnew,ynew);
      }
      
      // store the compensated polygon
      polys[i] = newPoly;
    }

    // The new Mask takes its upper-left corner from the polygons.
    return new Mask(polys);
  }



  // Apply the quadratic ego-motion to the mask boundary, clipping points to the window
  public static final Mask egocompensate(Mask m,
				float[] params,
				Dimension winSize) {
    int x, xnew, y, ynew;
    XPolygon[] boundary = m.getAllBoundary();

    if (boundary == null || boundary.length == 0) {
      System.err.println("Invalid mask for motion compensation!");
      return null;
    }

    // compute the compensated polygons
    XPolygon[] polys = new XPolygon[boundary.length];

    for (int i = 0; i < boundary.length; i++) {
      Polygon curPoly = boundary[i];
      XPolygon newPoly = new XPolygon();

      for (int j = 0; j < curPoly.npoints; j++) {
	x = curPoly.xpoints[j];
	y = curPoly.ypoints[j];

	// params[6] and params[7] appear in both components: params[6] scales x² horizontally and xy
	// vertically, and params[7] scales xy and y². Example: params[6] = 0.001 alone maps (100, 50)
	// to (110, 55).
	xnew = Math.round(x+params[0]+params[1]*x+params[2]*y+params[6]*x*x+params[7]*x*y);
	ynew = Math.round(y+params[3]+params[4]*x+params[5]*y+params[6]*x*y+params[7]*y*y);

	// error protection
	if (xnew < 0) xnew = 0;
	if (xnew >= winSize.width) xnew = winSize.width-1;
	if (ynew < 0) ynew = 0;
	if (ynew >= winSize.height) ynew = winSize.height-1;

	newPoly.addPoint(xnew,ynew);
      }
      
      // store the compensated polygon
      polys[i] = newPoly;
    }

    return new Mask(polys);
  }



  // Ego-motion compensation of the mask, updating its offset
  public static final boolean[][] egocompensate(boolean[][] mask,
				Point offset,
				float[] params,
				Dimension winSize) {
    // Returns null, with offset unchanged, when the mask has no boundary; otherwise offset becomes
    // the result's upper-left corner.
    Mask comp = egocompensate(new Mask(mask, offset), params, winSize);
    if (comp == null) return null;

    // update the mask offset
    Point p = comp.getUL();
    offset.x = p.x;
    offset.y = p.y;

    return comp.getMask();
  }



  // mean absolute error of the affine compensation, sampled every step pixels inside the mask
  public static final float MCError(boolean[][] mask,
				Point offset,
				float[] params,
				float[][] curImage,
				float[][] preImage,
				int step) {
    int x, y, xnew, ynew;
    int offx, offy;
    float sum = 0;
    // Sampling starts half a step in, so step 4 visits mask positions 2, 6, 10 and so on.
    int halfstep = step / 2;
    int cnt = 0;

    // Only the displaced position is clamped to the previous image. The current-image lookup uses
    // offset plus mask position directly, so the mask must lie inside curImage.
    int width = preImage[0].length;
    int height = preImage.length;

    for (offy = halfstep; offy < mask.length; offy+=step) {
      for (offx = halfstep; offx < mask[0].length; offx+=step) {
        if (!mask[offy][offx]) continue;

	x = offset.x + offx;
	y = offset.y + offy;

	// Maps the current pixel to its source position in the previous image, using the same
	// displacement form as compensate.
	xnew = Math.round(params[0]+params[1]*x+params[2]*y+x);
	ynew = Math.round(params[3]+params[4]*x+params[5]*y+y);

	if (xnew < 0) xnew = 0;
	if (xnew >= width) xnew = width-1;
	if (ynew < 0) ynew = 0;
	if (ynew >= height) ynew = height-1;

	sum += Math.abs(curImage[y][x] - preImage[ynew][xnew]);
	cnt++;
      }
    }

    // Averages over the sampled mask pixels only.
    return sum / cnt;
  }




  // estimate the 8 parameters for the global quadratic motion model;
  //   params[8], params[9] hold the mean motion vector
  //   blocks with MV[][][0] >= 99 are ignored
  public static final float[] egoEstimate(float[][][] MV,
					     Point MVoffset,
					     boolean[][] mask,
					     Point maskOffset,
					     boolean compMask) {

    int i, j;
    int px, py;
    // Entries 0–7 hold the model in the layout egocompensate uses; entries 8 and 9 hold the mean
    // vector. All ten stay zero when fewer than 8 vectors are accepted.
    float[] params = new float[10];

    // accumulator variables
    double sumx    = 0, sumy    = 0, sumx2 = 0, sumxy   = 0, sumx3 = 0, sumx2y  = 0;
    double sumy2   = 0, sumxy2  = 0, sumx4 = 0, sumx2y2 = 0, sumx3y= 0, sumxy3  = 0;
    double sumy3   = 0, sumy4   = 0;

    // sumA is the right-hand side and sumB the matrix of the 8x8 normal equations.
    double sumA[] = new double[8];
    double sumB[][] = new double[8][8];

    // the number of accumulated vectors
    int N = 0;

    int blkh = MV.length;
    int blkw = MV[0].length;

    // Same block walk, 99 marker and mask selection as affineEstimate.
    for (i = 0, py = MVoffset.y; i < blkh; i++, py++) {
      for (j = 0, px = MVoffset.x; j < blkw; j++, px++) {
	if (!(MV[i][j][0] >= 99f)) {
	  boolean inMask = (py >= maskOffset.y) && (px >= maskOffset.x) &&
	                   (py - maskOffset.y < mask.length) && (px - maskOffset.x < mask[0].length) &&
	                   mask[py-maskOffset.y][px-maskOffset.x];
	  if ((!compMask && inMask) || (compMask && !inMask)) {
	    // Powers are formed in double so the third- and fourth-order sums are accumulated in
	    // floating point.
	    double x2 = (double)px*px, y2 = (double)py*py, xy = (double)py*px;
	    sumx   += px;       sumy   += py;
	    sumx2  += x2;       sumxy  += xy;          sumx3 += px*x2;
	    sumx2y += x2*py;    sumy2  += y2;          sumxy2+= px*y2;
	    sumx4  += x2*x2;    sumx2y2 += x2*y2;      sumx3y+= x2*xy;
	    sumxy3 += xy*y2;    sumy3   += y2*py;      sumy4 += y2*y2;

	    sumA[0]+=MV[i][j][0];    sumA[1]+=MV[i][j][0]*px; sumA[2]+=MV[i][j][0]*py;
	    // Rows 3 and 4 mix both components because params[6] and params[7] enter both the
	    // horizontal and vertical equations.
	    sumA[3]+=MV[i][j][0]*x2+MV[i][j][1]*xy;
	    sumA[4]+=MV[i][j][0]*xy+MV[i][j][1]*y2; 
	    sumA[5]+=MV[i][j][1];    sumA[6]+=MV[i][j][1]*px; sumA[7]+=MV[i][j][1]*py;
	    N++;
	  }
	}
      }
    }

    // create the 8x8 system and solve for the 8 parameters
    if (N >= 8) {
      // Dividing both sides by N turns the sums into means without changing the solution.
      double avgx   = sumx/N;    double avgy  = sumy/N;    double avgx2 = sumx2/N;  double avgxy  = sumxy/N;
      double avgx3  = sumx3/N;   double avgx2y= sumx2y/N;  double avgy2 = sumy2/N;  double avgxy2 = sumxy2/N;
      double avgx4  = sumx4/N;   double avgx2y2=sumx2y2/N; double avgx3y= sumx3y/N; double avgxy3 = sumxy3/N; 
      double avgy3  = sumy3/N;   double avgy4  = sumy4/N;

      // average A
      sumA[0]/=N;    sumA[1]/=N;  sumA[2]/=N;  sumA[3]/=N; 
      sumA[4]/=N;    sumA[5]/=N;  sumA[6]/=N;  sumA[7]/=N; 

      params[8] = (float)sumA[0]; params[9] = (float)sumA[5]; 

      // Row k is the mean of one basis term times each model term. Rows 0–2 use 1, x, y with the
      // horizontal terms, rows 5–7 use them with the vertical terms, and rows 3–4 combine x², xy
      // with horizontal terms and xy, y² with vertical ones.
      sumB[0][0]=1.0;    sumB[0][1]=avgx;       sumB[0][2]=avgy;       sumB[0][3]=0;
      sumB[0][4]=0;      sumB[0][5]=0;          sumB[0][6]=avgx2;      sumB[0][7]=avgxy;
      sumB[1][0]=avgx;   sumB[1][1]=avgx2;      sumB[1][2]=avgxy;      sumB[1][3]=0;
      sumB[1][4]=0;      sumB[1][5]=0;          sumB[1][6]=avgx3;      sumB[1][7]=avgx2y;
      sumB[2][0]=avgy;   sumB[2][1]=avgxy;      sumB[2][2]=avgy2;      sumB[2][3]=0;
      sumB[2][4]=0;      sumB[2][5]=0;          sumB[2][6]=avgx2y;     sumB[2][7]=avgxy2;
      sumB[3][0]=avgx2;  sumB[3][1]=avgx3;      sumB[3][2]=avgx2y;     sumB[3][3]=avgxy;
      sumB[3][4]=avgx2y; sumB[3][5]=avgxy2;     sumB[3][6]=avgx4+avgx2y2; sumB[3][7]=avgx3y+avgxy3;
      sumB[4][0]=avgxy;  sumB[4][1]=avgx2y;     sumB[4][2]=avgxy2;     sumB[4][3]=avgy2;
      sumB[4][4]=avgxy2; sumB[4][5]=avgy3;      sumB[4][6]=avgx3y+avgxy3; sumB[4][7]=avgx2y2+avgy4;
      sumB[5][0]=0;      sumB[5][1]=0;          sumB[5][2]=0;          sumB[5][3]=1.0;
      sumB[5][4]=avgx;   sumB[5][5]=avgy;       sumB[5][6]=avgxy;      sumB[5][7]=avgy2;
      sumB[6][0]=0;      sumB[6][1]=0;          sumB[6][2]=0;          sumB[6][3]=avgx;
      sumB[6][4]=avgx2;   sumB[6][5]=avgxy;     sumB[6][6]=avgx2y;     sumB[6][7]=avgxy2;
      sumB[7][0]=0;      sumB[7][1]=0;          sumB[7][2]=0;          sumB[7][3]=avgy;
      sumB[7][4]= avgxy;  sumB[7][5]= avgy2;    sumB[7][6]= avgxy2;    sumB[7][7]= avgy3;

      // solve for the 8 model parameters
      try {
	// If the solver throws, params[0..7] stay zero while params[8] and params[9] keep the mean
	// vector.
	double[] tmpParam = DoubleMatrix.solve(sumB, sumA);
	for (i = 0; i < 8; i++) params[i] = (float)tmpParam[i];
      } 
      catch (Exception e) {
	// unsolvable system: the model parameters stay zero
      }
    }

    return params;
  }





  // mean absolute error of the ego-motion compensation, sampled every step pixels inside the mask
  public static final float EGOMCError(boolean[][] mask,
				Point offset,
				float[] params,
				float[][] curImage,
				float[][] preImage,
				int step) {
    int x, y, xnew, ynew;
    int offx, offy;
    float sum = 0;
    // Sampling and clamping follow MCError, but the displacement is the quadratic model used by
    // egocompensate.
    int halfstep = step / 2;
    int cnt = 0;

    int width = preImage[0].length;
    int height = preImage.length;

    for (offy = halfstep; offy < mask.length; offy+=step) {
      for (offx = halfstep; offx < mask[0].length; offx+=step) {
        if (!mask[offy][offx]) continue;

	x = offset.x + offx;
	y = offset.y + offy;

	xnew = Math.round(params[0] + params[1] * x + 
			  params[2] * y +
			  params[6] * x * x +
			  params[7] * x * y + x);
			  
	ynew = Math.round(params[3] + params[4] * x +
			  params[5] * y +
			  params[6] * x * y +
			  params[7] * y * y + y);

	if (xnew < 0) xnew = 0;
	if (xnew >= width) xnew = width-1;
	if (ynew < 0) ynew = 0;
	if (ynew >= height) ynew = height-1;

	// The current pixel is read unclamped, so offset plus mask position must lie inside curImage.
	sum += Math.abs(curImage[y][x] - preImage[ynew][xnew]);
	cnt++;
      }
    }

    return sum / cnt;
  }
}
