/*
 * Holds one image region as an inclusive bounding box (ul, lr), a boolean mask over that box, a
 * pixel count, feature vectors and a symmetric table of adjacent regions. imgxy maps image
 * coordinates into the mask and answers false outside the box, and the border, neighbour,
 * adjacency and merge tests build on it. merge grows a region by uniting boxes and masks,
 * averaging feat1 by pixel count and moving the absorbed region's links to the survivor. write and
 * read share one binary record layout. Links are stored as ids and only turned back into region
 * references by the static read(String), so a region read alone through the stream constructor
 * holds Integer keys in con_regs.
 */
package feature;

import image.ImageProc;
import image.Mask;
import image.PubFunc;
import image.XPolygon;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class RegionInfo
{
	public int id;
	public int pixelnum;
	/**
	 * Mean feature vector; write and read keep only its first three entries, and merge averages it
	 * weighted by pixelnum.
	 */
	public float[] feat1=null;
	public float[] varfeat1=null;
	
	public float[] feat2=null;
	public float[] varfeat2=null;

	/**
	 * ul and lr are the inclusive top-left and bottom-right corners in image coordinates; mask is
	 * indexed [y-ul.y][x-ul.x] and has lr.y-ul.y+1 rows.
	 */
	public Point ul;
	public Point lr;
	/**
	 * Maps each adjacent region to itself; RegionInfo does not override equals or hashCode, so
	 * keys match by identity. After read(DataInputStream) it holds Integer ids until read(String)
	 * swaps them for regions.
	 */
	public java.util.Hashtable con_regs=new java.util.Hashtable();
	/**
	 * Stays null for a region built from one pixel; imgxy treats null as empty, but count,
	 * intersect and the copy constructor index it directly.
	 */
	public boolean[][] mask=null;
	/**
	 * Stored in one byte by write, so only its low eight bits survive a round trip and readByte
	 * sign-extends them.
	 */
	public int tag=0;

	/**
	 * Starts a one-pixel region at (x,y) with its own copy of feat in feat1 and varfeat1 from
	 * PubFunc.multiply of feat with itself; no mask is created.
	 */
	public RegionInfo(int id,float[] feat,int x,int y)
	{
		this.id=id;
		pixelnum=1;
		if(feat!=null)
		{
			feat1=new float[feat.length];
			for(int i=0;i<feat.length;i++)
				feat1[i]=feat[i];
			varfeat1=PubFunc.multiply(feat,feat);
		}
		ul=new Point(x,y);
		lr=new Point(x,y);
	}
	/**
	 * Copies id, pixel count, box, feat1, feat2 and mask into new arrays; con_regs starts empty
	 * and tag, varfeat1 and varfeat2 are not copied. r1.mask must be non-null with at least one
	 * row.
	 */
	public RegionInfo(RegionInfo r1)
	{
		this.id=r1.id;
		pixelnum=r1.pixelnum;
		if(r1.feat1!=null)
		{

			feat1=new float[r1.feat1.length];
			for(int i=0;i<r1.feat1.length;i++)
				feat1[i]=r1.feat1[i];
		}
		if(r1.feat2!=null)
		{
			feat2=new float[r1.feat2.length];
			for(int i=0;i<r1.feat2.length;i++)
				feat2[i]=r1.feat2[i];
		}
		ul=new Point(r1.ul);
		lr=new Point(r1.lr);
		mask=new boolean[r1.mask.length][r1.mask[0].length];
		for(int i=0;i<r1.mask.length;i++)
			for(int j=0;j<r1.mask[0].length;j++)
				mask[i][j]=r1.mask[i][j];
	}
	public RegionInfo(java.io.DataInputStream in) throws java.io.IOException
	{
		read(in);
	}
	/**
	 * Picks the neighbour with the smallest PubFunc.sqdist to feat1 under weight, accepting only
	 * distances strictly below maxdis, or null if none qualifies; starting mindis at maxdis+1 lets
	 * the first qualifying neighbour win.
	 */
	public RegionInfo nearestNeighbor(float maxdis,float[] weight)
	{
		RegionInfo nn=null;
		float mindis=maxdis+1;
		Enumeration e=con_regs.elements();
		while(e.hasMoreElements())
		{
			RegionInfo r=(RegionInfo)e.nextElement();
			float dis=PubFunc.sqdist(feat1,r.feat1,weight);	
			if(dis<maxdis&&dis<mindis)
			{
				mindis=dis;
				nn=r;
			}
		}
		return nn;
	}

	/**
	 * Recounts pixelnum from the mask after its cells change, e.g. a 2x2 box with three true cells
	 * gives 3.
	 */
	public void count()
	{
		pixelnum=0;
		for(int y=ul.y;y<=lr.y;y++)
			for(int x=ul.x;x<=lr.x;x++)
				if(mask[y-ul.y][x-ul.x]) pixelnum++;
	}
	/**
	 * Removes this region from each neighbour's table, then empties its own, cutting the link from
	 * both ends.
	 */
	final public void disconnect()
	{
		Enumeration e=con_regs.elements();
		while(e.hasMoreElements())
		{
			RegionInfo r=(RegionInfo)e.nextElement();
			r.con_regs.remove(this);
		}
		con_regs.clear();
	}
	/**
	 * Links both directions; self-links and repeats are ignored, so calling twice leaves one entry
	 * per side.
	 */
	final public void connect(RegionInfo r)
	{
		if(r!=this && !con_regs.containsKey(r))
		{	
			con_regs.put(r,r);
			r.con_regs.put(this,this);
		}
	}
	/**
	 * True when any pixel of this region has an up, left, right or down neighbour inside r;
	 * diagonal contact does not count.
	 */
	final public boolean isConnect(RegionInfo r)
	{
		for(int y=ul.y,i=0;y<=lr.y;y++,i++)
			for(int x=ul.x,j=0;x<=lr.x;x++,j++)
				if(mask[i][j] && (r.imgxy(x,y-1)||r.imgxy(x-1,y)||r.imgxy(x+1,y)||r.imgxy(x,y+1)))return true;
		return false;
	}
	/**
	 * Links this region to each value of the table, skipping itself and existing links; merge uses
	 * it to inherit the absorbed region's neighbours.
	 */
	final public void connect(Hashtable connect)
	{
		Enumeration e1=connect.elements();
		while(e1.hasMoreElements())
		{
			RegionInfo r1=(RegionInfo)e1.nextElement();
			if(r1!=this && !con_regs.containsKey(r1))
			{	
				con_regs.put(r1,r1);
				r1.con_regs.put(this,this);
			}
		}
	}
	/**
	 * Returns neighbour ids in enumeration order, or null rather than an empty array when there
	 * are none.
	 */
	final public int[] getConnectList()
	{
		int size=con_regs.size();
		if(size==0) return null;
		int[] connectList=new int[size];
		Enumeration e=con_regs.elements();
		int i=0;
		while(e.hasMoreElements())
		{
			RegionInfo r=(RegionInfo)e.nextElement();
			connectList[i++]=r.id;
		}
		return connectList;
	}
	final public boolean imgxy(int x,int y)
	{
		if(mask==null) return false;
		if(y<ul.y||x<ul.x||y>lr.y||x>lr.x) return false;
		return mask[y-ul.y][x-ul.x];
	}
	/**
	 * Counts pixels set both here and in mask1, whose cell [0][0] sits at ul1 in the same image;
	 * cells beyond mask1's extent count as not shared.
	 */
	final public int intersectPixels(boolean[][] mask1,Point ul1)
	{
		int num=0;
		for(int y=ul.y;y<=lr.y;y++)
			for(int x=ul.x;x<=lr.x;x++)
				if(mask[y-ul.y][x-ul.x]&&y>=ul1.y&&x>=ul1.x&&y<ul1.y+mask1.length&&x<ul1.x+mask1[0].length&&mask1[y-ul1.y][x-ul1.x])
					num++;
		return num;
	}
	/**
	 * Searches square rings of growing radius d around (px,py) for the first cell equal to inmask,
	 * reading cells outside the array as false. The for header increments d after the hit, so a
	 * match on ring 1 returns 2, and no match up to ring 99 returns 100.
	 */
	public final static int distanceToBorder(boolean[][] mask,int px,int py,boolean inmask)
	{	
		int d;
		boolean find = false;
		for(d=1;d<100&&!find;d++)
		{
			int xstart,xend,ystart,yend;
			xstart=px-d;
			xend=px+d;
			ystart=py-d;
			yend=py+d;
			for(int y=ystart;y<=yend&&!find;y++)
			{
				if((xstart>=0&&xstart<mask[0].length&&y>=0&&y<mask.length?mask[y][xstart]:false)==inmask){find=true;break;}
				if((xend>=0&&xend<mask[0].length&&y>=0&&y<mask.length?mask[y][xend]:false)==inmask){find=true;break;}
			}
			// Runs strictly between the side columns so corner cells checked above are not tested
			// twice.
			for(int x=xstart+1;x<xend&&!find;x++)
			{
				if((x>=0&&x<mask[0].length&&ystart>=0&&ystart<mask.length?mask[ystart][x]:false)==inmask){find=true;break;}
				if((x>=0&&x<mask[0].length&&yend>=0&&yend<mask.length?mask[yend][x]:false)==inmask){find=true;break;}
			}
		}
		return d;
	}
	/**
	 * With isX 0, measures each pixel shared with regionmask (placed at leftup) to the nearest
	 * cell outside regionmask; otherwise measures each box cell not shared to the nearest cell
	 * inside it. Returns the largest distance, or 0 when nothing was measured.
	 */
	public final int distortion(boolean[][] regionmask,Point leftup,int isX)
	{
		int distortion=0;
		boolean inmask=true;
		if(isX==0) inmask=false;
		for(int y=ul.y;y<=lr.y;y++)
			for(int x=ul.x;x<=lr.x;x++)
			{
				if(mask[y-ul.y][x-ul.x]&&y>=leftup.y&&x>=leftup.x&&y<leftup.y+regionmask.length&&x<leftup.x+regionmask[0].length&&regionmask[y-leftup.y][x-leftup.x])
				{
					if(inmask==false) 
					{
						int distance=distanceToBorder(regionmask,x-leftup.x,y-leftup.y,inmask);
						if(distance>distortion) distortion=distance;
					}
				}
				else if(inmask==true) 
				{
					int distance=distanceToBorder(regionmask,x-leftup.x,y-leftup.y,inmask);
					if(distance>distortion) distortion=distance;
				}
			}
		return distortion;
	}

	/**
	 * Clears every pixel not also set in mask1 (anchored at ul1), sets pixelnum to the kept count
	 * and returns a mask of this box's shape holding the cleared pixels; the box is not shrunk.
	 */
	final public boolean[][] intersect(boolean[][] mask1,Point ul1)
	{
		pixelnum=0;
		boolean[][] mask0=new boolean[mask.length][mask[0].length];
		for(int y=ul.y;y<=lr.y;y++)
			for(int x=ul.x;x<=lr.x;x++)
			{
				if(mask[y-ul.y][x-ul.x])
				{
					if(!(y>=ul1.y&&x>=ul1.x&&y<ul1.y+mask1.length&&x<ul1.x+mask1[0].length&&mask1[y-ul1.y][x-ul1.x]))
					{
						mask[y-ul.y][x-ul.x]=false;
						mask0[y-ul.y][x-ul.x]=true;
					}
					else
						pixelnum++;
				}
			}		
		return mask0;
	}
	/**
	 * Unites the boxes from a start of 999999 for minima and 0 for maxima; width and height are
	 * inclusive, e.g. x spans 2..5 and 4..9 give x=2, width 8.
	 */
	public static Rectangle getBoundingBox(RegionInfo[] regions)
	{
		int ulx=999999,uly=999999,lrx=0,lry=0;
		for(int i=0;i<regions.length;i++)
		{
			if(ulx>regions[i].ul.x)ulx=regions[i].ul.x;
			if(uly>regions[i].ul.y)uly=regions[i].ul.y;
			if(lrx<regions[i].lr.x)lrx=regions[i].lr.x;
			if(lry<regions[i].lr.y)lry=regions[i].lr.y;
		}
		return new Rectangle(ulx,uly,lrx-ulx+1,lry-uly+1);
	}
	/**
	 * ORs each region's set pixels into an area-sized mask indexed [y-area.y][x-area.x], dropping
	 * pixels outside area.
	 */
	public static boolean[][] getMask(RegionInfo[] regions,Rectangle area)
	{
		boolean mask[][]=new boolean[area.height][area.width];
		for (int i=0;i<regions.length;i++)
		{
			RegionInfo region=regions[i];
			for(int y=region.ul.y;y<=region.lr.y;y++)
				for(int x=region.ul.x;x<=region.lr.x;x++)
				{
					if(y>=area.y&&x>=area.x&&y<area.y+area.height&&x<area.x+area.width)//in the boundingbox
						if(region.mask[y-region.ul.y][x-region.ul.x])//inregion
						{
							mask[y-area.y][x-area.x]=true;
						}
				}
		}
		return mask;
	}
	/**
	 * Dilates by cr, erodes by cr+or, then dilates by or: a closing by cr then an opening by or
	 * when the two inner erosions add up to one of cr+or.
	 */
	public static boolean[][] getCloseOpenMask(RegionInfo[] regions,Rectangle area,float cr,float or)
	{
		boolean mask[][]=getMask(regions,area);
		mask=ImageProc.dilation(mask,cr);	
		mask=ImageProc.erosion(mask,cr+or);
		mask=ImageProc.dilation(mask,or);
		return mask;
	}
	/**
	 * Mirror order: erodes by or, dilates by or+cr, erodes by cr, an opening before a closing.
	 */
	public static boolean[][] getOpenCloseMask(RegionInfo[] regions,Rectangle area,float or,float cr)
	{
		boolean mask[][]=getMask(regions,area);
		mask=ImageProc.erosion(mask,or);
		mask=ImageProc.dilation(mask,or+cr);
		mask=ImageProc.erosion(mask,cr);
		return mask;
	}
	/**
	 * Gathers, region by region, the outer and then the inner boundary polygons Mask derives from
	 * each mask placed at its ul.
	 */
	public static Vector getMaskBoundaries(RegionInfo[] regions)
	{
		Vector allboundaries=new Vector();
		for(int i=0;i<regions.length;i++)
		{
			RegionInfo region=regions[i];
			Mask mask=new Mask(region.mask,region.ul);
			XPolygon[] outboundaries=mask.getOutBoundary();
			for(int j=0;j<outboundaries.length;j++)
				allboundaries.addElement(outboundaries[j]);
			XPolygon[] inboundaries=mask.getInBoundary();
			for(int j=0;j<inboundaries.length;j++)
				allboundaries.addElement(inboundaries[j]);
		}
		return allboundaries;
	}
	/**
	 * Seeding Random with id gives the same colour for the same id on every run.
	 */
	public void printRandomColor()
	{
		Random random=new Random(id);
		Color color=new Color(random.nextFloat(),random.nextFloat(),random.nextFloat());
		System.out.println(id+": r="+color.getRed()+" g="+color.getGreen()+" b="+color.getBlue());
	}

	/**
	 * Any 4-neighbour outside the region makes a border pixel, including neighbours beyond the
	 * box, so set cells on the box edge always count.
	 */
	final public boolean isBorder(int x,int y)
	{
		if(!imgxy(x,y)) return false;
		int cy[]=new int[4];
		int cx[]=new int[4];
		cy[0]=-1;cx[0]=0;cy[2]=0;cx[2]=1;cy[1]=0;cx[1]=-1;cy[3]=1;cx[3]=0;
		for(int i=0;i<4;i++)
		{
			int ny=y+cy[i];
			int nx=x+cx[i];
			if(!imgxy(nx,ny)) return true;
		}
		return false;
	}
	
	public final boolean isNeighbor(int px,int py)
	{
		int cy[]=new int[4];
		int cx[]=new int[4];
		cy[0]=-1;cx[0]=0;cy[2]=0;cx[2]=1;cy[1]=0;cx[1]=-1;cy[3]=1;cx[3]=0;
		for(int i=0;i<4;i++)
		{
			int ny=py+cy[i];
			int nx=px+cx[i];
			if(imgxy(nx,ny)) return true;
		}
		return false;
	}
	/**
	 * Scans x from px-n to px+n-1 and y likewise, a 2n by 2n window skipping the centre; for n=1
	 * it checks (px-1,py-1), (px-1,py) and (px,py-1).
	 */
	public final boolean isNeighbor(int px,int py,int n)
	{
		int sx,ex,sy,ey;
		sx=px-n;ex=px+n;
		sy=py-n;ey=py+n;
		for(int x=sx;x<ex;x++)
			for(int y=sy;y<ey;y++)
				if((x!=px||y!=py)&&imgxy(x,y)) return true;
		return false;
	}

	/**
	 * Record: id, link count, pixelnum, four box ints, a zero byte, feat1[0..2] as doubles, feat2
	 * as floats in order 6,7,0..5 (zeros if null), tag, one byte per mask cell, then link ids.
	 * feat1 needs at least three entries.
	 */
	final public void write(java.io.DataOutputStream out) throws java.io.IOException
	{
		out.writeInt(id);
		out.writeInt(con_regs.size());
		out.writeInt(pixelnum);
		out.writeInt(ul.x);
		out.writeInt(ul.y);
		out.writeInt(lr.x);
		out.writeInt(lr.y);
		int l=(lr.x-ul.x+1)*(lr.y-ul.y+1);
		out.writeByte(0);
		out.writeDouble(this.feat1[0]);
		out.writeDouble(this.feat1[1]);
		out.writeDouble(this.feat1[2]);
		float[] f2=this.feat2;
		if(f2==null) f2=new float[8];
		out.writeFloat(f2[6]);
		out.writeFloat(f2[7]);
		out.writeFloat(f2[0]);
		out.writeFloat(f2[1]);
		out.writeFloat(f2[2]);
		out.writeFloat(f2[3]);
		out.writeFloat(f2[4]);
		out.writeFloat(f2[5]);
		out.writeByte(tag);
		// read applies the same pixelnum test, so skipping mask bytes keeps both sides aligned.
		if(pixelnum>0&&l>0)
		{
			int x,y;
			for(y=0;y<lr.y-ul.y+1;y++)
				for(x=0;x<lr.x-ul.x+1;x++)
					if(mask[y][x])
						out.writeByte(1);
					else
						out.writeByte(0);
		}
		Enumeration e=con_regs.elements();
		while(e.hasMoreElements())
		{
			RegionInfo r=(RegionInfo)e.nextElement();
			out.writeInt(r.id);
		}
	}
	/**
	 * Reverses write field by field; feat1 returns with three entries, feat2 with eight, and link
	 * ids become Integer keys.
	 */
	final public void read(java.io.DataInputStream in) throws java.io.IOException
	{
		id=in.readInt();
		int ncon=in.readInt();
		pixelnum=in.readInt();
		ul=new Point(0,0);
		lr=new Point(0,0);
		ul.x=in.readInt();
		ul.y=in.readInt();
		lr.x=in.readInt();
		lr.y=in.readInt();
		in.readByte();
		feat1=new float[3];
		feat1[0]=(float)in.readDouble();
		feat1[1]=(float)in.readDouble();
		feat1[2]=(float)in.readDouble();
		feat2=new float[8];
		feat2[6]=in.readFloat();
		feat2[7]=in.readFloat();
		feat2[0]=in.readFloat();
		feat2[1]=in.readFloat();
		feat2[2]=in.readFloat();
		feat2[3]=in.readFloat();
		feat2[4]=in.readFloat();
		feat2[5]=in.readFloat();
		tag=in.readByte();
	
		int w=lr.x-ul.x+1,h=lr.y-ul.y+1;
		// Sizes computed in long so a box like 0..70000 by 0..70000 is rejected before the int
		// product overflows.
		long lw=(long)lr.x-ul.x+1,lh=(long)lr.y-ul.y+1;
		if(pixelnum>0&&lw>0&&lh>0)
		{
			if(lw*lh>Integer.MAX_VALUE)
				throw new IOException("mask size out of range: "+lw+"x"+lh);
			byte[] bits=readBytes(in,(int)(lw*lh));
			mask=new boolean[h][w];
			int x,y,k=0;
			for(y=0;y<h;y++)
				for(x=0;x<w;x++)
				{
					int l=bits[k++];
					if(l==0)
						mask[y][x]=false;
					else
						mask[y][x]=true;
				}
		}
		// connected region ids are stored until read(String) resolves them
		for(int i=0;i<ncon;i++)
		{
			Integer I=new Integer(in.readInt());
			con_regs.put(I,I);
		}
	}

	/**
	 * Reads exactly n bytes in 8192-byte chunks, so the buffer grows only as data arrives and a
	 * short stream ends in EOFException from readFully rather than a large upfront allocation.
	 */
	private static byte[] readBytes(DataInputStream in,int n) throws IOException
	{
		java.io.ByteArrayOutputStream buf=new java.io.ByteArrayOutputStream(Math.min(n,8192));
		byte[] chunk=new byte[8192];
		int left=n;
		while(left>0)
		{
			int c=Math.min(left,chunk.length);
			in.readFully(chunk,0,c);
			buf.write(chunk,0,c);
			left-=c;
		}
		return buf.toByteArray();
	}

	/**
	 * Header: count of non-null regions, fsize, w, h, eight fweight floats and two 255 bytes, 50
	 * bytes in all, then each non-null record; fweight needs eight entries.
	 */
	final public static void write(String file,RegionInfo[] regions,int fsize,int w,int h,float[] fweight)throws java.io.IOException
	{
		java.io.DataOutputStream out=new java.io.DataOutputStream(new java.io.FileOutputStream(file));
		int num=0;
		for(int i=0;i<regions.length;i++)
			if(regions[i]!=null) num++;
		out.writeInt(num);
		out.writeInt(fsize);
		out.writeInt(w);
		out.writeInt(h);
		for(int i=0;i<8;i++)
			out.writeFloat(fweight[i]);
		out.writeByte(255);
		out.writeByte(255);

		for(int i=0;i<regions.length;i++)
			if(regions[i]!=null) regions[i].write(out);
		out.close();
	}
	/**
	 * Reads all records, indexes them by id, then swaps each region's Integer ids for matching
	 * regions, dropping ids without a record; header values after the count are discarded.
	 */
	final public static RegionInfo[] read(String file)throws java.io.IOException
	{
		java.io.DataInputStream in=new java.io.DataInputStream(new java.io.FileInputStream(file));
		RegionInfo[] regions=null;
		// 86 bytes is a record's fixed part: seven ints (28), two bytes, three doubles (24) and
		// eight floats (32); checking num against file length stops a bad count from allocating
		// huge arrays.
		int num=in.readInt();
		// every stored region takes at least 86 bytes
		if(num<0||(long)num*86>new java.io.File(file).length())
		{
			in.close();
			throw new IOException("region count out of range: "+num);
		}
		Hashtable regionmap=new Hashtable();
		regions=new RegionInfo[num];
		int[][] connectLists=new int[num][];
		in.readInt();
		in.readInt();
		in.readInt();
		for(int i=0;i<8;i++)
			in.readFloat();
		in.readByte();
		in.readByte();
		for(int i=0;i<num;i++)
		{
			regions[i]=new RegionInfo(in);
			regionmap.put(new Integer(regions[i].id),regions[i]);
		}
		// A second pass is needed because an id may name a region stored later in the file.
		for(int i=0;i<num;i++)
		{
			Hashtable h1=new Hashtable();
			Enumeration e=regions[i].con_regs.elements();
			while(e.hasMoreElements())
			{
				Integer rid=(Integer)e.nextElement();
				RegionInfo r=(RegionInfo)regionmap.get(rid);
				if(r!=null)
					h1.put(r,r);
			}
			regions[i].con_regs=h1;
		}
		in.close();
		return regions;
	}
	final public int perimeter()
	{
		int p=0;
		for(int y=ul.y;y<=lr.y;y++)
			for(int x=ul.x;x<=lr.x;x++)
			{
				if(this.isBorder(x,y))
				{
					p++;
				}
			}
		return p;
	}
	/**
	 * Uses isBorder0, which ignores neighbours beyond the box; a fully set 3x3 box gives 0 here
	 * but 8 from perimeter.
	 */
	final public int perimeter0()
	{
		int p=0;
		for(int y=ul.y;y<=lr.y;y++)
			for(int x=ul.x;x<=lr.x;x++)
			{
				if(this.isBorder0(x,y))
				{
					p++;
				}
			}
		return p;
	}
	/**
	 * r1 absorbs r2: box and mask become their union, pixelnum the plain sum even where masks
	 * overlap, feat1 the pixel-weighted mean, e.g. 3 pixels at 10 and 1 at 2 give (2*1+10*3)/4 =
	 * 8. The smaller id is kept, with r2's tag when r2's id is not larger.
	 */
	public static void merge(RegionInfo r1,RegionInfo r2)
	{
		int nid;
		if(r1.id<r2.id) nid=r1.id;
		else
		{
			nid=r2.id;
			r1.tag=r2.tag;
		}
		int nulx=r1.ul.x;
		int nuly=r1.ul.y;
		int nlrx=r1.lr.x;
		int nlry=r1.lr.y;
		if(r1.lr.x<r2.lr.x)nlrx=r2.lr.x;
		if(r1.lr.y<r2.lr.y)nlry=r2.lr.y;
		if(r1.ul.x>r2.ul.x)nulx=r2.ul.x;
		if(r1.ul.y>r2.ul.y)nuly=r2.ul.y;
		boolean[][] nmask=new boolean[nlry-nuly+1][nlrx-nulx+1];
		for(int y=nuly;y<=nlry;y++)
			for(int x=nulx;x<=nlrx;x++)
				nmask[y-nuly][x-nulx]=r2.imgxy(x,y)||r1.imgxy(x,y);
		r1.ul.x=nulx;r1.ul.y=nuly;r1.lr.x=nlrx;r1.lr.y=nlry;
		r1.mask=nmask;
		int n=r2.pixelnum+r1.pixelnum;
		// r2.feat1 must be non-null and at least as long as r1.feat1.
		for(int i=0;i<r1.feat1.length;i++)
			r1.feat1[i]=(r2.feat1[i]*r2.pixelnum+r1.feat1[i]*r1.pixelnum)/n;
		r1.pixelnum=n;

		// connect skips r1 if it was among r2's neighbours, and disconnect then removes r2 from
		// r1's table, leaving no self or stale link.
		r1.connect(r2.con_regs);
		r2.disconnect();

		r1.id=nid;
	}
	/**
	 * Only an unset neighbour inside the box counts, so a pixel whose missing neighbour lies
	 * beyond the box edge is not a border here.
	 */
	final public boolean isBorder0(int x,int y)
	{
		if(!imgxy(x,y)) return false;
		int cy[]=new int[4];
		int cx[]=new int[4];
		cy[0]=-1;cx[0]=0;cy[2]=0;cx[2]=1;cy[1]=0;cx[1]=-1;cy[3]=1;cx[3]=0;
		for(int i=0;i<4;i++)
		{
			int ny=y+cy[i];
			int nx=x+cx[i];
			if((ny>=ul.y)&&(nx>=ul.x)&&ny<=lr.y&&nx<=lr.x&&!mask[ny-ul.y][nx-ul.x]) return true;
		}
		return false;
	}

}
