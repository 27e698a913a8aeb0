/*
 * Estimates a dense motion field between two gray images over a window by block matching, scoring
 * each candidate offset with a sum of absolute differences. The constructor runs three passes. The
 * first searches around each grid point on smoothed images with sparse pixel sampling. Each later
 * pass halves the grid step, search range, block radius and sampling stride, searches around the
 * position the previous flow predicts, and adds the correction found. After each pass, interpolate
 * fills the points between grid points, and changeDetection finally zeroes motion where the frames
 * barely differ. The search loops and abserr share curX, curY and curErr, which must be set before
 * every first abserr call.
 */
package feature;

import image.ImageData;
import image.ImageProc;
import image.Mask;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

/*
Block matching optical flow with least absolute difference matching, refined in three coarse-to-fine passes.
*/

public class OpticalFlow
{

/**
 * Indexed [row][column] of the window and holding (dx, dy); a value of 100 in component 0 marks a
 * point with no estimate, which every reader tests with > 99.
 */
public float [][][] flow=null;
/**
 * Once the best block error falls below this, larger rings are skipped; being static, a change
 * affects every instance.
 */
public static float MIN_ERROR=1;

private int step;
private int searchRange;
private int matchRadius;
/**
 * Stride between sampled block pixels in abserr: 4, then 2, then 1 across the three passes.
 */
private int rate=4;
private int winWidth, imageWidth;
/**
 * The window's top-left corner in image coordinates; flow index (i, j) corresponds to image pixel
 * (originY+i, originX+j).
 */
private int originX=0;


private int winHeight, imageHeight;
private int originY=0;
/**
 * The images abserr compares: smoothed copies in the first two passes, the inputs in the third,
 * then null.
 */
private float [] []gray0, gray1;


public OpticalFlow(float [][]imgGray0,float[][] imgGray1,Rectangle area, int pStep,int pRange, int matchR)
{
  int i, j, cx, cy, px, py, sx, sy, r;
  float bx, by, err;
  float[] df;

  // The size comes from the first image only, so the second must be at least as large for abserr's
  // clamped indices to stay in bounds.
  imageWidth=imgGray0[0].length;
  imageHeight=imgGray0.length;
  if (area!=null)
  {
    winWidth=area.width;
    winHeight=area.height;
    originX=area.x;
    originY=area.y;
  }
  else
  {
    winWidth=imageWidth;
    winHeight=imageHeight;
  }


  step=pStep;
  searchRange=pRange;
  matchRadius=matchR;


  flow=new float[winHeight][winWidth][2];

  // The sentinel stays on points that no grid or interpolation step reaches.
  for (i=0; i<winHeight; i++)
    for (j=0; j<winWidth; j++)
      flow[i][j][0]=flow[i][j][1]=100;

  gray0=ImageProc.averageSmooth(imgGray0,3);
  gray1=ImageProc.averageSmooth(imgGray1,3);

    //get the image motion field: flow

  for (i=0, cy=originY; i<winHeight; i+=step, cy+=step)
    for (j=0, cx=originX; j<winWidth; j+=step, cx+=step)
    {
      df=flow[i][j];
      bx=cx;by=cy;//best matching coordinate
      curX=cx;curY=cy;
      // curErr must be huge before the first abserr call, because abserr gives up once its running
      // sum exceeds curErr. The centre error then becomes the baseline an offset must strictly
      // beat, so ties keep the earlier candidate.
      curErr=1e10f;
      curErr=abserr((int)bx, (int) by);
      df[0]=0; df[1]=0;
      // Ring r visits 8r positions: full top and bottom rows, plus side columns without their
      // corners. For r=1 that is 3+3+1+1.
      for (r=1; r<=searchRange; r++)
      {
        for (sy=-r, sx=-r; sx<=r; sx++)
        {
          err=abserr( (int) (sx+bx), (int) (sy+by));
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        for (sy=r, sx=-r; sx<=r;  sx++)
        {
          err=abserr((int) (sx+bx), (int) (sy+by));
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        for (sx=-r, sy=-r+1; sy<r; sy++)
        {
          err=abserr( (int)(sx+bx), (int)(sy+by));
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        for (sx=r, sy=-r+1; sy<r; sy++)
        {
          err=abserr((int)(sx+bx), (int)(sy+by));
          if (err<curErr){curErr=err; df[0]=sx; df[1]=sy;}
        }
        if (curErr<MIN_ERROR) break;
      }

    }

  interpolate();


  //second step. smaller search range and record flow. (dx, dy)+ rough flow=rough flow+dx, dy
  matchRadius/=2;
  // Together with the halving just above, pStep 8, range 8 and radius 8 become step 4, range 4,
  // radius 4 and rate 2 here, then step 2, range 2, radius 2 and rate 1 in the third pass.
  searchRange/=2;
  rate/=2;
  // The max keeps step at least 1 so the grid loops still advance.
  step=Math.max(step/2, 1);

  for (i=0, cy=originY; i<winHeight; i+=step, cy+=step)
    for (j=0, cx=originX; j<winWidth; j+=step, cx+=step)
    {
      // The rough flow is read before df, which is the same array, is zeroed below, so df collects
      // only the correction from the predicted position.
      bx=flow[i][j][0];//dx
      by=flow[i][j][1];//dy
      df=flow[i][j];
      //position predicted by the rough flow
      px=Math.round(cx+bx);
      // Rounded to a pixel: rough flow (3, -2) at (10, 10) predicts (13, 8).
      py=Math.round(cy+by);
      curX=cx;curY=cy;
      curErr=1e10f;
      curErr=abserr(px, py);
      df[0]=df[1]=0;
      for (r=1; r<=searchRange; r++)
      {
        for (sy=-r, sx=-r; sx<=r; sx++)
        {
          err=abserr(px+sx, py+sy);
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        for ( sy=r, sx=-r; sx<=r; sx++)
        {
          err=abserr(px+sx, py+sy);
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        for ( sx=-r, sy=-r+1; sy<r; sy++)
        {
          err=abserr(px+sx, py+sy);
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        for (sx=r, sy=-r+1; sy<r; sy++)
        {
          err=abserr(px+sx, py+sy);
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        if (curErr<MIN_ERROR) break;
      }

      // A correction of (1, 0) over rough flow (3, -2) stores (4, -2).
      flow[i][j][0]+=bx;
      flow[i][j][1]+=by;
    }

      // The switch to the unsmoothed images only affects the next pass; interpolate reads flow
      // alone.
      gray0=imgGray0;
      gray1=imgGray1;

  interpolate();



  //third step: , determine flow from result of two steps before and using original resolution image.
  matchRadius/=2;
  searchRange/=2;
  rate=1;
  step=Math.max(step/2, 1);
  for (i=0, cy=originY; i<winHeight; i+=step, cy+=step)
    for (j=0, cx=originX; j<winWidth; j+=step, cx+=step)
    {
      bx=flow[i][j][0];
      by=flow[i][j][1];
      df=flow[i][j];
      px=Math.round(cx+bx);
      py=Math.round(cy+by);
      curX=cx;curY=cy;
      curErr=1e10f;
      curErr=abserr(px, py);
      df[0]=0; df[1]=0;
      for (r=1; r<=searchRange; r++)
      {
        for ( sy=-r, sx=-r; sx<=r; sx++)
        {
          err=abserr(px+sx, py+sy);
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        for (sy=r, sx=-r; sx<=r; sx++)
        {
          err=abserr(px+sx, py+sy);
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        for (sx=-r, sy=-r+1; sy<r; sy++)
        {
          err=abserr(px+sx, py+sy);
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        for (sx=r, sy=-r+1; sy<r; sy++)
        {
          err=abserr(px+sx, py+sy);
          if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
        }
        if (curErr<MIN_ERROR) break;
      }

      flow[i][j][0]+=bx;
      flow[i][j][1]+=by;
    }
  gray0=null;gray1=null;

    // Each interpolate call fills one level (mm = step/2), so halving step down to 1 fills every
    // point; step 4 gives calls with mm 2 and then mm 1.
    for (;step>1; step/=2)
      interpolate();


// This runs last, so its zero flow overrides matching results in nearly unchanged regions.
changeDetection(imgGray0, imgGray1,0.5f);
}//end constructor


//---------------------- Static Methods -------------------------------------------

 /**
  * Validate the optical flow field:
  * @param optFlow optical flow field
  * @param diffThr threshold for difference image.
  * @param img difference image, block of imgDiff[yori,yori+ydim][xori, xori+xdim].
  */
 public static void validate(float [] [] []optFlow, float [] []img, float diffThr, Rectangle coveredArea)
 {
    int i,j;
    int xori=0,yori=0;
    // With no area, img must be aligned with optFlow at (0, 0).
    if (coveredArea!=null)
    {
      xori=coveredArea.x;
      yori=coveredArea.y;
 }

    // Points where the difference image is below diffThr get the sentinel, so img must cover
    // optFlow's size shifted by the area origin.
    for (i=0;i<optFlow.length;i++)
 {
      for (j=0;j<optFlow[0].length;j++)
      {
        if (Math.abs( img[i+yori][j+xori])<diffThr)
        {
          optFlow[i][j][0]=optFlow[i][j][1]=100;
 }
 }
 }


 }



/**
* return global motion vector using affine matching algorithm.
*/
public float [] global_affine(Mask excl, boolean validate)
{
  float [] conv;
  Point orig;
  orig=new Point(0,0);
  // excl must not be null, since its methods are called directly; the result of
  // AffineModel.affineEstimate is returned unchanged.
  conv=AffineModel.affineEstimate(flow, orig, excl.getMask(),  excl.getUL(), validate);
  return conv;
}

public void saveNeedleMap(String fname, int typ)
{
  int i, j, ii, jj;
  byte [] by=new byte[winHeight*winWidth];
  ImageData r;
  r=new ImageData(by, winHeight, winWidth);

  // typ must be positive; typ=8 samples rows and columns 4, 12, 20 and so on.
  for (i=typ/2; i<winHeight; i+=typ)
    for (j=typ/2; j<winWidth; j+=typ)
    {
      if (flow[i][j][0]>99) continue;
      // ii is the end column and jj the end row; vectors ending outside the window are not drawn.
      ii=Math.round(flow[i][j][0]+j); jj=Math.round(flow[i][j][1]+i);
      if (ii<0 || jj<0 || ii>=winWidth|| jj>=winHeight)
        continue;
      r.drawline(j,i,ii,jj,(byte)120);
      r.spg(j,i,(byte)255);
 }
  // A write failure is only reported on stderr; no exception leaves the method.
  try {r.savePGM(fname);} catch (IOException e) {System.err.println("IOException: cannot create file "+fname);}
}



    public void saveMagnitudeMap(String fname)
    {
      int i, j;
      byte [] by=new byte[winHeight*winWidth];
      ImageData r;
      double maxSq=-1;
      float msq, mag;



      //find maximum magnitude
      for (i=0; i<winHeight; i++)
        for (j=0; j<winWidth; j++)
        {
          if (flow[i][j][0]>99) continue;
          msq=flow[i][j][0]*flow[i][j][0]+flow[i][j][1]*flow[i][j][1];
          if (maxSq<msq) maxSq=msq;
        }
      // This scales the largest magnitude to 255: with a maximum of 5, mag is 51, so (3, 4)
      // becomes 255 and (0.6, 0.8) becomes 51.
      mag=(float)(255.0/Math.sqrt(maxSq));

      r=new ImageData(by, winHeight, winWidth);

      for (i=0; i<winHeight; i++)
        for (j=0; j<winWidth; j++)
        {
          if (flow[i][j][0]>99) continue;

          // The byte cast keeps the low 8 bits, so 255 is stored as -1 with the same bit pattern.
          r.spg(j,i,(byte)(Math.round(mag*Math.sqrt(flow[i][j][0]*flow[i][j][0]+flow[i][j][1]*flow[i][j][1]))));
         }



      try {r.savePGM(fname);} catch (IOException e){System.err.println("IOException: cannot create file "+fname);}


  }


/**
* Global motion vector: mean flow over valid points that are not excluded by the mask.
*/

public float [] global_mv(Mask excl)
{
  int i, j, count;
  double sumx, sumy;
  float [] conv;

  sumx=sumy=0;
  count=0;

  // A two-pixel band along each window edge is left out of the mean.
  for (i=2; i<winHeight-2; i++)
    for (j=2;j<winWidth-2; j++)
    {
      if (flow[i][j][0]>99)
        continue;
      if (excl!=null && excl.imgxy(j,i))
        continue;

      sumx+=flow[i][j][0];
      sumy+=flow[i][j][1];
      count++;
}
  // With no counted point, 0/0 makes both components NaN.
  sumx/=count;
  sumy/=count;

  conv=new float[2];
  conv[0]=(float)sumx; conv[1]=(float)sumy;
  return conv;

}

public float averageMag()
{
  int i, j, count;
  double avg;
  count=0;
  avg=0;
  for (i=0; i<winHeight; i++)
    for (j=0; j<winWidth; j++)
      if (!(flow[i][j][0]>99))
      {
        avg+=Math.sqrt(flow[i][j][0]*flow[i][j][0]+flow[i][j][1]*flow[i][j][1]);
        count++;
}
  // Only points without the sentinel are averaged; with none, 0 is returned.
  if (count>0)  return (float) (avg/count);
  else return 0.0f;
}

/**
 * Fills points halfway between grid points of spacing step from grid values. A point off-grid in
 * both axes averages its four diagonal neighbours, and a point off-grid in one axis averages its
 * two neighbours along that axis. Near the far edges, fewer neighbours are used. Grid points are
 * left untouched.
 */
private final void interpolate()
{
  int mm, i, j;
  mm=step/2;
  // A grid of step 1 holds every point already.
  if (mm==0) return;
  for (i=0; i<winHeight; i+=mm)
    for (j=0; j<winWidth; j+=mm)
      if ((i%step) !=0 && (j%step)!=0)
      {
        // In the bottom-right corner, only the upper-left diagonal neighbour exists, so its value
        // is copied.
        if (i+mm>=winHeight && j+mm>=winWidth) {flow[i][j][0]=flow[i-mm][j-mm][0]; flow[i][j][1]=flow[i-mm][j-mm][1];}
        else if (i+mm>=winHeight)
        {
          flow[i][j][0]=(flow[i-mm][j-mm][0]+ flow[i-mm][j+mm][0] )/2.0f;
          flow[i][j][1]=(flow[i-mm][j-mm][1]+ flow[i-mm][j+mm][1] )/2.0f;
 }
        else if (j+mm>=winWidth)
        {
          flow[i][j][0]=(flow[i-mm][j-mm][0]+flow[i+mm][j-mm][0])/2.0f;
          flow[i][j][1]=(flow[i-mm][j-mm][1]+flow[i+mm][j-mm][1])/2.0f;
 }
        else
        {//0.25*(flow[i-mm][j-mm]+flow[i-mm][j+mm]+flow[i+mm][j-mm]+flow[i+mm][j+mm]
          // With step 4, point (2, 2) averages (0, 0), (0, 4), (4, 0) and (4, 4).
          flow[i][j][0]=(flow[i-mm][j-mm][0]+flow[i-mm][j+mm][0]+flow[i+mm][j-mm][0]+flow[i+mm][j+mm][0])/4.0f;
          flow[i][j][1]=(flow[i-mm][j-mm][1]+flow[i-mm][j+mm][1]+flow[i+mm][j-mm][1]+flow[i+mm][j+mm][1])/4.0f;
 }
 }
      else if (j%step !=0)
      {//0.5*(flow[i][j-mm]+flow[i][j+mm])
        // Past the right edge, the left neighbour is copied instead of averaged.
        if (j+mm>=winWidth)
        {
          flow[i][j][1]=flow[i][j-mm][1]; flow[i][j][0]=flow[i][j-mm][0];
 }
        else
        {
          flow[i][j][0]=(flow[i][j-mm][0]+flow[i][j+mm][0])/2.0f;
          flow[i][j][1]=(flow[i][j-mm][1]+flow[i][j+mm][1])/2.0f;
 }
 }
      else if (i%step != 0)
      {//0.5*(flow[i-mm][j]+flow[i+mm][j])
        if (i+mm>=winHeight)
        {
          flow[i][j][0]=flow[i-mm][j][0];
          flow[i][j][1]=flow[i-mm][j][1];
 }
        else
        {
          flow[i][j][0]=(flow[i-mm][j][0]+flow[i+mm][j][0])/2.0f;
          flow[i][j][1]=(flow[i-mm][j][1]+flow[i+mm][j][1])/2.0f;
 }
 }
}



/**
* Searches rings around (cX+bX, cY+bY) for the best match of the block at (cX, cY); the best offset is stored in df.
*/
private final void exhSearch(float [] df, int cX, int cY, int bX, int bY)
{
  int r, sx,sy,cx, cy;
  float err;
  cx=cX+bX;cy=cY+bY;
  curX=cX;curY=cY;
  curErr=1e10f;
  curErr=abserr(cx, cy);
  // df receives the offset from (cx, cy), not from (cX, cY), so the caller must add bX and bY to
  // get the full motion.
  df[0]=df[1]=0;
  for (r=1; r<=searchRange; r++)
  {
    for (sy=-r, sx=-r; sx<=r; sx++)
    {
      err=abserr(sx+cx, sy+cy);
      if (err<curErr){curErr=err; df[0]=sx; df[1]=sy;}
    }
    for (sy=r, sx=-r; sx<=r; sx++)
    {
      err=abserr(sx+cx, sy+cy);
      if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
    }
    for (sx=-r, sy=-r+1; sy<r; sy++)
    {
      err=abserr(sx+cx, sy+cy);
      if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
    }
    for (sx=r, sy=-r+1; sy<r; sy++)
    {
      err=abserr(sx+cx, sy+cy);
      if (err<curErr) {curErr=err; df[0]=sx; df[1]=sy;}
    }
    if (curErr<MIN_ERROR) break;
  }

}




/**
 * Sums absolute differences between the block around (curX, curY) in gray0 and the block around
 * (cX, cY) in gray1, sampling every rate pixels.
 */
private final float abserr(int cX, int cY)
{
  //in this method: curX, curY are for b1, cX, cY for b2
  int k, l, bx1, by1, r2, c2, r, c;
  float abserr, diff;
  abserr=0;
  // The sampling starts at rate/2 inside the block: with matchRadius 8 and rate 4, the offsets are
  // -6, -2, 2 and 6, giving 16 samples.
  for (k=-matchRadius+rate/2+curY, by1=-matchRadius+rate/2+cY; k<=matchRadius+curY; k+=rate, by1+=rate)
    for (l=-matchRadius+rate/2+curX, bx1=-matchRadius+rate/2+cX; l<=matchRadius+curX; l+=rate, bx1+=rate)
    {
      // Coordinates are clamped to the image, so blocks past the border repeat the edge pixels.
      r= (k<0)? 0:((k>=imageHeight)?(imageHeight-1):k);
      c=(l<0)?0:((l>=imageWidth)?(imageWidth-1):l);
      r2= (by1<0)? 0: ((by1>=imageHeight)?(imageHeight-1):by1);
      c2=(bx1<0)?0:((bx1>=imageWidth)?(imageWidth-1):bx1);

      diff=gray0[r][c]-gray1[r2][c2];
      abserr+= (diff<0)? -diff: diff;
      // The early return makes any partial sum above the current best lose, and it skips the
      // remaining pixels.
      if (abserr>curErr) return 1.00e10f;
    }

    return abserr;
  }

  /**
   * Builds the absolute difference of the input images over the window, then zeroes flow wherever
   * the 3x3 mean of that difference is at most th.
   */
  private void changeDetection(float [] []imgGray0, float [] []imgGray1, float th)
  {
    int i, j, cx, cy,  count, r, c, i0, ie, j0, je;
    float diff, sum;
    float [] []imgDiff=new float[winHeight][winWidth];
    for (i=0, cy=originY; i<winHeight; i++, cy++)
      for (j=0, cx=originX; j<winWidth; j++, cx++)
      {
        diff=imgGray0[cy][cx]-imgGray1[cy][cx];
        imgDiff[i][j]=(diff<0)? -diff :diff;
 }

      for (i=0; i<winHeight; i++)
        for (j=0; j<winWidth; j++)
        {
          i0=i-1;
          j0=j-1;
          ie=i+1;
          je=j+1;
          r=i0<0?0:i0;
          c=j0<0?0:j0;
          // i0 and j0 are reused here as the clamped last row and column, while r and c hold the
          // first; a corner averages 4 cells and an edge cell 6.
          i0=ie>=winHeight?winHeight-1:ie;
          j0=je>=winWidth?winWidth-1:je;

          sum=0;
          count=0;

          for (ie=r; ie<=i0; ie++)
            for (je=c; je<=j0; je++)
            {
              sum+=imgDiff[ie][je];
              count++;
       }

          if (sum/count<=th) {flow[i][j][0]=flow[i][j][1]=0;}

   }

 }

/**
 * Returns the largest L1 difference between the flow at row i, column j and its four diagonal
 * neighbours that have an estimate, or 0 if the point itself has none.
 */
public float compMaxGradient(int j, int i)
{
  int ny=flow.length,
  nx=flow[0].length,
  i0=i-1,
  j0=j-1,
  ie=i+1,
  je=j+1,
  r,
  cx;
  float tm,maxGr;
  maxGr=0;
  if (flow[i][j][0]> 99) return maxGr;

  //top left
  r=i0<0?0:i0;
  cx= j0<0?0:j0;
  // i0 and j0 now hold the clamped bottom row and right column; at a border, a neighbour may clamp
  // onto the point itself and add 0.
  i0= ie>=ny?ny-1:ie;
  j0= je>=nx?nx-1:je;


  if (flow[r][cx][0]<=99)
  {
    tm=Math.abs(flow[i][j][0]-flow[r][cx][0])+Math.abs(flow[i][j][1]-flow[r][cx][1]);
    if (tm>maxGr) maxGr=tm;
 }

  //top right
  if (flow[r][j0][0]<=99)
  {
    tm=Math.abs(flow[i][j][0]-flow[r][j0][0])+Math.abs(flow[i][j][1]-flow[r][j0][1]);
    if (tm>maxGr) maxGr=tm;
 }

  //bot left
  if (flow[i0][cx][0]<=99)
  {
    tm=Math.abs(flow[i][j][0]-flow[i0][cx][0])+Math.abs(flow[i][j][1]-flow[i0][cx][1]);
    if (tm>maxGr) maxGr=tm;
 }

  //bot right
  if (flow[i0][j0][0]<=99)
  {
    tm=Math.abs(flow[i][j][0]-flow[i0][j0][0])+Math.abs(flow[i][j][1]-flow[i0][j0][1]);
    if (tm>maxGr) maxGr=tm;
 }

  return maxGr;
}


/**
 * Marks thickness rows and columns along every edge of flow with the sentinel; thickness 0 changes
 * nothing.
 */
public void trimBorder(int thickness)
{
  int i, j;
  for (i=0; i<thickness; i++)
    for (j=0; j<flow[0].length; j++)
      flow[i][j][1]=flow[i][j][0]=100;


  for (i=flow.length-1; i>=flow.length-thickness; i--)
    for (j=0; j<flow[0].length; j++)
      flow[i][j][1]=flow[i][j][0]=100;

  for (j=0; j<thickness; j++)
    for (i=0; i<flow.length; i++)
      flow[i][j][1]=flow[i][j][0]=100;

  for (j=flow[0].length-1; j>=flow[0].length-thickness; j--)
    for (i=0; i<flow.length; i++)
      flow[i][j][1]=flow[i][j][0]=100;


}


//----------------------- Private Variables -----------------------------------
private int curX, curY;
/**
 * curX and curY give the reference block centre in gray0, and curErr the best error so far, which
 * abserr uses as its abort bound.
 */
private float curErr;

}//end Optical Flow class
