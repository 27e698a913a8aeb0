package feature;

import image.ImageIO;
import image.ImageProc;

import java.awt.Point;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Stack;

public class EdgeMap {
  // result edge map
  public byte[][] map;

  // image dimension
  private int imgw, imgh;

  // range of the edge magnitudes
  private float _min, _max;

  // threshold TH1 and TH2
  private float _th1, _th2;

  // constructor: build edge map of the image, smoothed with sigma
  public EdgeMap(float[][] grayImg, float sigma) {
    // get the dimension of the image
    imgw = grayImg[0].length;
    imgh = grayImg.length;

    // smooth the image
    float[][] smoothImg = ImageProc.gaussianSmooth0(grayImg, sigma);
    
    // canny edge detection
    canny(smoothImg);

    // find the thresholds
    float lowCutOff = 0.4f;
    float highCutOff = 0.8f;
    // 0.4 and 0.8 are cumulative histogram fractions; _th1 and _th2 become the magnitudes below
    // which 40% and 80% of edge pixels fall.
    findThresh(smoothImg, 256, lowCutOff, highCutOff);

    // compute the edgemap
    map = new byte[imgh][imgw];
    synth(smoothImg,_th1,_th2);
  }

  public void savePGM(String fname) {
    byte bytes[] = new byte[imgw*imgh];

    // flatten the map row by row
    int ii = 0;
    for (int i = 0; i < imgh; i++) {
      for (int j = 0; j < imgw; j++, ii++) {
	bytes[ii] = map[i][j];
      }
    }

    // open the output stream with filename
    try (FileOutputStream fo = new FileOutputStream(fname)) {
      // save image by ImageIO
      ImageIO.savePGM(fo,bytes,imgw,imgh);
    }
    catch (IOException e) { System.err.println(e.getMessage()); }
  }



  // ------------------------------
  // private helper functions
  // ------------------------------
  // canny's edge detection
  private void canny(float[][] originalImg) {
    // declare some caches
    float[][] gradx = new float[imgh][imgw];
    float[][] grady = new float[imgh][imgw];
    float[][] mag   = new float[imgh][imgw];

    // local variables
    int i, j;
    float NW, N, NE;
    float W, center, E;
    float SW, S, SE;
    float resp1, resp2;
    int imax = imgh - 1;
    int jmax = imgw - 2;

    // compute the gradient and magnitude for the image
    float dx, dy;
    // Central differences over the interior; the one-pixel border keeps zero gradient.
    for (i = 1; i < imax; i++) {
      for (j = 1; j < jmax + 1; j++) {
	N = originalImg[i-1][j];
	W = originalImg[i][j-1];
	E = originalImg[i][j+1];
	S = originalImg[i+1][j];
	
	dx = (E-W)/2;
	dy = (N-S)/2;
	
	gradx[i][j] = dx;
	grady[i][j] = dy;
	mag[i][j] = (float)Math.sqrt(dx*dx+dy*dy);
      }
    }

    // zero bounds
    int x, y;
    // The border is zeroed before suppression writes back, so border pixels never become edges.
    for (x = 0; x < imgw; x++) originalImg[imgh-1][x] = originalImg[0][x] = 0;
    for (y = 0; y < imgh; y++) originalImg[y][imgw-1] = originalImg[y][0] = 0;

    // j runs from 0 because the neighbourhood is indexed j..j+2; the pixel being tested is column
    // j+1.
    for (i = 1; i < imax; i++) {
      for (j = 0; j < jmax; j++) {
	// get magnitude
	NW = mag[i-1][j];
	N  = mag[i-1][j+1];
	NE = mag[i-1][j+2];
	W  = mag[i][j];
	center=mag[i][j+1];
	E=mag[i][j+2];
	SW=mag[i+1][j];
	S=mag[i+1][j+1];
	SE=mag[i+1][j+2];
	dx = gradx[i][j+1];
	dy = grady[i][j+1];

	// 0.4142 is tan(22.5 degrees); the gradient is quantised into four directions, and the
	// magnitude is compared along the gradient.
	if (Math.abs(dy) < 0.4142 * Math.abs(dx)) {
	  // use W,E as neighbors
	  resp1 = W;
	  resp2 = E;
	} else if (Math.abs(dx) < 0.4142 * Math.abs(dy)) {
	  // use N,S as neighbors
	  resp1 = N;
	  resp2 = S;
	} else if (((dx >= 0.0f) && (dy >= 0.0f)) || ((dx <= 0.0f) && (dy <= 0.0f))) {
	  // use NE,SW as neighbors
	  resp1 = NE;
	  resp2 = SW;
	} else {
	  // use NW,SE as neighbors
	  resp1 = NW;
	  resp2 = SE;
	}
	// localize the edge
	// output will appear in image starting at point (1,1) instead of (0,0):
	if (center >= resp1 && center >= resp2) {
	  // Writing into originalImg while reading mag is correct, since the comparisons only read
	  // mag.
	  originalImg[i][j+1] = center; // shrink edges
	} else {
	  originalImg[i][j+1] = 0;
	}
      }
    }

    // done with the edge detection
  }


  // find thresholds from the histogram of magnitude values
  private void findThresh(float[][] mag, int nbins, float th1, float th2) {
    int i,j,sum,bin;
    float[] bins;
    float binsize;

    // identify range
    _min = 1E10f;
    _max = -1E10f;
    for (i = 0, sum = 0; i < imgh; i++) {
      for (j = 0; j < imgw; j++) {
	// Only magnitudes above 0.5 count as edge candidates for the range and histogram.
	if (!(mag[i][j] > 0.5)) continue;
	if (mag[i][j] < _min) _min = mag[i][j];
	if (mag[i][j] > _max) _max = mag[i][j];
	sum++;
      }
    }

    // An almost flat magnitude range would give a near-zero bin size, so both thresholds go to
    // half the maximum. If no pixel passed, _max is still -1E10 and the thresholds become
    // negative.
    if (Math.abs(_max - _min) < 0.01) {
      _th1 = _th2 = _max / 2;
      return;
    }

    binsize = (_max - _min) / nbins;
    bins = new float[nbins];

    // bin the image if there are edges in it
    if (sum > 0) {
      for (i = 0; i < imgh; i++) {
	for (j = 0; j < imgw; j++) {
	  if (!(mag[i][j] > 0.5f)) continue;
	  bin = (int) ((mag[i][j] - _min) / binsize);
	  // The maximum value maps to index nbins and is folded into the last bin.
	  if (bin == nbins) --bin;
	  ++bins[bin];
	}
      }
      for (i = 0; i < nbins; i++) bins[i] = bins[i] / sum;
    }

    if (_min > 1.8) {
      _th1 = _th2 = _min - (float)0.1;
    }
    else {   // normal case
      float sum2 = 0;
      for (i = 0; i < nbins; i++) {
	sum2 += bins[i];
	// Setting th1 above 1 stops _th1 from being moved again on later bins.
	if (sum2 > th1) { _th1=i*binsize+_min; th1=(float)1.1; }
	if (sum2 > th2) { _th2=i*binsize+_min; break; }
      }

      // to prevent threshold too large
      if (_th1 > 7) _th1 = 7;
      // The high threshold is kept within 8 of the low one.
      if (_th2 - _th1 > 8) _th2 = _th1 + 8;
    }
  }



  // edge map synthesis
  private void synth(float[][] im, float thLow, float thHigh) {
    // first get two binary images by threshold
    byte[][] map1 = new byte[imgh][imgw];
    byte[][] map2 = new byte[imgh][imgw];
    byte oneByte = 1;

    Stack<Point> stk = new Stack<Point>();

    int i, j, rrem, crem, r, c;

    for (i = 0; i < imgh; i++) {
      for (j = 0; j < imgw; j++) {
	// Low map uses >, high map uses >=; every strong pixel is also weak unless equal to thLow.
	if (im[i][j] > thLow) map1[i][j] = 1;
	if (im[i][j] >= thHigh) map2[i][j] = 1;
      }
    }

    // Then search for connected components in high level map (map2) and connected
    // them with low level map (map1)
    for (i = 0; i < imgh; i++) {
      for (j = 0; j < imgw; j++) {
	if (map2[i][j] == oneByte) {
	  stk.push(new Point(j,i));
	  // Hysteresis: strong seeds grow through 8-connected weak pixels. Clearing map1 when a pixel
	  // is pushed guarantees each pixel is pushed once.
	  map1[i][j] = 0; // make sure we don't revisit this in the future

	  while (stk.empty() == false) {
	    // get the point
	    Point pts = stk.pop();
	    r = pts.y;
	    c = pts.x;

	    if (map2[r][c] == oneByte) {
	      // strong edges
	      map[r][c] = -1;
	      map2[r][c] = 0;
	    }
	    else {
	      // weak edges
	      map[r][c] = 127;
	    }

	    // connected lower level map pixels from the pixel currently popped
	    for (rrem = r - 1; rrem < r + 2; rrem++) {
	      for (crem = c - 1; crem < c + 2; crem++) {
		if (rrem >= 0 && rrem < imgh && crem >= 0 && crem < imgw && 
		    map1[rrem][crem] == oneByte) {
		  stk.push(new Point(crem, rrem));
		  map1[rrem][crem] = 0;
		}
	      }
	    }
	  } // end of while
	}
      }
    }
  }
}
