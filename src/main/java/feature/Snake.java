/*
 * Grows a region from a polygon over a grayscale image and returns it as a 0/255 mask. The dilated
 * polygon seeds a 0/255 field p0. Each outer iteration takes the field's gradient, turns it into
 * per-cell stencil weights in build, and relaxes the field in solve. The smoothed squared image
 * gradient mod2, compared with e1, sets both the diffusion strength and the push strength. The
 * field is thresholded at the end.
 */
package feature;

import image.ImageProc;
import image.XPolygon;

public class Snake {
  // brighter object force
  private static int  ht = 5;	
  // constant; it is defined by assuming uniform mesh 
  // with h=k and solve_iter>=sqrt(ht+1)
  private static float  z6=(float)0.09091;
  /**
   * Border blend weights in solve: a border cell becomes z6 times its value on entry plus z7 times
   * its inner neighbour, and the two weights add to about 1.
   */
  private static float  z7=(float)0.909091;
  // thresholds
  private static int e1=2300;	
  // gradient mask 
  private static float c=(float)0.14644662; 
  /**
   * Weights of the 3x3 derivative mask: for the ramp z[i][j]=i, Dx=2*d+4*c=1.0 and Dy=0, so a unit
   * slope gives a unit derivative.
   */
  private static float d=(float)0.20710678; 

  // Iterative parameters
  private int iteration;	// for snake = how many snake_it per picture

  private float force;		// penalty coefficient
  private float thresh;
  
  public Snake(int snake_it, float force, float thresh) 
  {
    this.iteration = snake_it;
    this.force = force;
    this.thresh = thresh;
  }
 private void fgradient(float z[][], float Dx[][], float Dy[][])
  {
	int i,j ;
	float d1,d2;
	
	for(i=1;i<z.length-1;i++)
       for(j=1;j<z[0].length-1;j++)
	   {
		 // d1-d2 compares the row i+1 corners with the row i-1 corners, and d1+d2 compares the
		 // column j+1 corners with the column j-1 corners, so Dx measures change along i and Dy
		 // change along j.
		 d1= z[i+1][j+1]-z[i-1][j-1];
		 d2= z[i-1][j+1]-z[i+1][j-1];
	     Dx[i][j]= d*( z[i+1][j]-z[i-1][j])+c*(d1-d2);
	     Dy[i][j]= d*( z[i][j+1]-z[i][j-1])+c*(d1+d2);
	   }
   
   for(j=0; j<z[0].length; j++)
	 Dx[0][j]=Dx[z.length-1][j]=Dy[0][j]=Dy[z.length-1][j]=0;
   for(i=0;i<z.length;i++)
     Dx[i][0]=Dx[i][z[0].length-1]=Dy[i][0]=Dy[i][z[0].length-1]=0;
  };
  private void smooth_image(float z[][])
   {
   int i,j;
   float z10=0,zj=0;

   for(i=0; i< z.length;i++)
    {
     for(j=1; j< z[0].length; j++)	
      {
       if(j<z[0].length-1) zj= (z[i][j-1]+z[i][j]+z[i][j+1])/3.0f;
       // Each average is written one step late through z10, so the unsmoothed z[i][j] is still
       // there when the next window is averaged.
       if(j>1) z[i][j-1]=z10;  
       z10=zj;
      }
   // Edge cells have no full window and copy their inner neighbour; after the loop j equals the
   // row length.
   z[i][0]=z[i][1];
   z[i][j-1]=z[i][j-2];
   }

   for(j=0; j< z[0].length; j++)
    {
     for(i=1; i< z.length; i++)	
      {
       if(i<z.length-1) zj= (z[i-1][j]+z[i][j]+z[i+1][j])/3.0f;
       if(i>1) z[i-1][j]=z10;  
       z10=zj;
      }
   z[0][j]=z[1][j];
   z[i-1][j]=z[i-2][j];
   }
  }
  private float[][] get_mod2_smooth_gradient(float z[][])
   {
	int i,j;
    float mod2[][] = new float[z.length][z[0].length];
    float Dx[][]   = new float[z.length][z[0].length];  
    float Dy[][]   = new float[z.length][z[0].length]; 

    // Each gradient component is box-filtered before squaring.
    fgradient(z,Dx,Dy);
    smooth_image(Dx);
    smooth_image(Dy);
	
    for(j=0; j<z[0].length; j++)
      for(i=0;i<z.length;i++)
	mod2[i][j]=Dx[i][j]*Dx[i][j]+Dy[i][j]*Dy[i][j];
    return mod2; 
   }  
  private float[][] get_force_matrix(float mod2[][])
    {
    	int i,j;
    	// With force=1, cells where mod2 is below e1 get 5 and the others get 0.25.
    	float s1=force*ht, s0=(float)0.25*force;
    	float  force_matr[][] = new float[mod2.length][mod2[0].length];
    
    	for(j=0; j<mod2[0].length; j++)
		for(i=0;i<mod2.length;i++)
	    	{
	     	if(mod2[i][j]<e1) force_matr[i][j]= s1;
	     	else force_matr[i][j]= s0;
	    	}
       return force_matr;
    }     
  /**
   * Replaces the gradient held in d1 and d2 with stencil weights, in place. In every branch
   * 1/ss+2*(d1+d2+c1+c2)=1, so a solve update is a weighted average of the cell's build-time value
   * and its neighbours.
   */
  private void build(float z[][],float edges[][],float d1[][],float d2[][], float c1[][],float c2[][], float f[][])
   {
    int i,j; 
    float e,a,b, zDx=0, zDy=0, z2;
    float tt,s,ss,et;
    
    for(j=0; j<z[0].length; j++)
      for(i=0;i<z.length;i++)
	{
	 zDx=d1[i][j]*d1[i][j];
	 zDy=d2[i][j]*d2[i][j];
	 z2=zDx+zDy;
	 // weak gradient: isotropic stencil
	 if(z2<1)
	    {
       		// With s=5, ss=16, a=5/32 and b=5/64, so the axis neighbours share 10/16, the diagonal
       		// neighbours 5/16 and the cell itself 1/16.
       		s=edges[i][j]<e1?ht:(float)0.25;
       		ss=1+3*s;
		a=(float)0.5*s/ss;	b=(float)0.5*a;
		d1[i][j]=d2[i][j]=a;
		c1[i][j]=c2[i][j]=b;
                f[i][j]=z[i][j]/ss;
	    }
	 else
	 {
		// tt=Dx*Dy/|D|^2 lies in [-0.5,0.5]. Its sign selects the diagonal weight: c1 for tt<=0
		// and c2 for tt>0.
		tt=d1[i][j]*d2[i][j]/z2;
       		s=edges[i][j]<e1?ht:(float)0.25;
         if(tt<=0)
            {
       		e=1+2*tt;
                e=e*e;
		et=-2*tt;
                et=et*et;
                // Above 0.8 the stencil snaps to a pure form: Dy=0 gives e=1, et=0, while Dx=1,
                // Dy=-1 gives tt=-0.5, e=0, et=1.
                if(e+et>.8){if(e>=et){e=1; et=0;}else {e=0;et=1;}}	     
       		ss=1+s*(2*e+et);
                f[i][j]=z[i][j]/ss;
		a=s/ss;
                c1[i][j]=a*et*(float)0.5;
		c2[i][j]=0;
                // The axis weight goes to d1, the neighbours along j, when the j component of the
                // gradient is at least as large; otherwise it goes to d2, the neighbours along i.
                if(zDx<=zDy)
                {
		 d1[i][j]=a*e;
		 d2[i][j]=0;
                }
                else
                {
		 d1[i][j]=0;
		 d2[i][j]=a*e;
                }
	    }
         else
	     {
       		e=1-2*tt; 
                e=e*e;
		et=2*tt;
                et=et*et;
                if(e+et>.8){if(e>=et){e=1; et=0;}else {e=0;et=1;}}	     
       		ss=1+s*(2*e+et);
                f[i][j]=z[i][j]/ss;
		a=s/ss;
		c1[i][j]=0;
                c2[i][j]=(float)(a*et*0.5);
       		if(zDx<=zDy)
		 {
		  d1[i][j]=a*e;
		  d2[i][j]=0;
		 }
                else
		 {
		  d1[i][j]=0;
		  d2[i][j]=a*e;
		 }
	      } 
	 }
	}
    }
  private void solve(float u[][],	
                     float d1[][],float d2[][], 
		     float c1[][],float c2[][], 
		     float f[][], float s[][], float gr[][], int it)
    { 
    // (int)Math.sqrt(6) is 2, so each call runs two forward-and-backward sweep pairs.
    int solve_it = (int) Math.sqrt(ht+1);
    int i,j,k,rows=u.length,col=u[0].length; 
    int col1=col-1, rows1=rows-1; 
    
    // The border entries of f are overwritten with z6 times the field on entry and stay fixed
    // through the sweeps.
    for(j=0;j<=col1;j++)
     { f[0][j]=u[0][j]*z6; f[rows1][j]=u[rows1][j]*z6;}
    for(i=0;i<=rows1;i++)
     { f[i][0]=u[i][0]*z6; f[i][col1]=u[i][col1]*z6;}
    for(k=1;k<=solve_it;k++)
    {
     for(j=0;j<=col1;j++) { u[0][j]=f[0][j]+z7*u[1][j]; u[rows1][j]=f[rows1][j]+z7*u[rows-2][j]; }
     for(i=0;i<=rows1;i++){ u[i][col1]=f[i][col1]+z7*u[i][col-2]; u[i][0]=f[i][0]+z7*u[i][1]; }

     for(j=1;j<=col-2;j++) 
       for(i=1;i<=rows-2;i++)
        u[i][j]=f[i][j]+ d1[i][j]*(u[i][j+1]+u[i][j-1])+   
                         d2[i][j]*(u[i+1][j]+u[i-1][j])+   
                         c1[i][j]*(u[i+1][j+1]+u[i-1][j-1])+    
                         c2[i][j]*(u[i-1][j+1]+u[i+1][j-1]);
    
      // A reverse sweep follows the forward one, so updates propagate in both directions.
      for(j=col-2;j>=1;j--)
       for(i=rows-2;i>=1;i--)
        u[i][j]=f[i][j]+ d1[i][j]*(u[i][j+1]+u[i][j-1])+   
                         d2[i][j]*(u[i+1][j]+u[i-1][j])+   
                         c1[i][j]*(u[i+1][j+1]+u[i-1][j-1])+    
                         c2[i][j]*(u[i-1][j+1]+u[i+1][j-1]);    
     

     for(j=0;j<=col-1;j++) { u[0][j]=f[0][j]+z7*u[1][j]; u[rows1][j]=f[rows1][j]+z7*u[rows-2][j]; }
     for(i=0;i<=rows1;i++){ u[i][col-1]=f[i][col-1]+z7*u[i][col-2]; u[i][0]=f[i][0]+z7*u[i][1]; }


     // The push is applied after every sweep except in the last outer iteration. Here s holds the
     // force matrix and gr holds the field's gradient magnitude.
     if(it < iteration-1)
        for(j=0; j<col; j++)
          for(i=0; i<rows; i++)
           {
            u[i][j]+= s[i][j]*gr[i][j];
           }
    }
   }

   public float[][] snake(XPolygon polygon, float image[][])
   {
	int i,j;
	int it=0;
	
    int width  = image.length;
	int height = image[0].length; 

	float[][] mod2 = get_mod2_smooth_gradient(image);
    float[][] force_matr = get_force_matrix(mod2);

	// matrix or array
	float d1[][], d2[][], f[][], c1[][], c2[][], s[][];
    
    boolean mask[][] = new boolean[width][height];
    for(i=0; i < width; i++)
     for(j=0; j < height; j++)
      if(polygon.contains(j,i)) mask[i][j]=true;
     
    // p0 is seeded from the dilated mask, 0 inside and 255 outside.
    boolean mask0[][] = ImageProc.dilation(mask, (float)3.0);

    float p0[][] = new float[width][height];
    for(i=0; i < width; i++)
     for(j=0; j < height; j++)
       if(mask0[i][j])
	    p0[i][j] = 0;
       else
      	    p0[i][j] = 255;
 

	d1 = new float[width][height];
	d2 = new float[width][height]; 
	s =  new float[width][height];
	c1 = new float[width][height];  
	c2 = new float[width][height];  
	f  = new float[width][height]; 

	// fgradient must refill d1 and d2 on every pass because build overwrites them, and s keeps the
	// gradient magnitude for solve.
	while(it < iteration) {
  	    fgradient(p0,d1,d2);
    	    for(i=0;i<d1.length;i++)
     	    	for(j=0;j<d1[0].length;j++)
	    	s[i][j]=(float) Math.sqrt(d1[i][j]*d1[i][j]+d2[i][j]*d2[i][j]);
        build(p0, mod2, d1,d2,c1,c2, f);
    
        solve(p0,d1,d2,c1,c2,f,force_matr,s,it);

        it++;
	}
	
   
	// apply threshold
	for(i=0;i<width;i++)
 	   for(j=0;j<height;j++)
			if(p0[i][j]>=thresh) p0[i][j]=0;
			else p0[i][j]=255;
	// After thresholding, a cell is 0 where the field reached thresh and 255 elsewhere.
	return p0;
	}
}
