/*
 * Keeps the catalog of video shots under one root path as an array sorted by shot id, hands out
 * increasing ids to new shots, and saves or loads the catalog as text. Adding and loading re-sort
 * the array with VideoShot.sort_method set to 0. Lookups by id run PubFunc.bsearch with a probe
 * VideoShot over that sorted array. Icon methods scale frame 0 of a shot to a requested width.
 */
package db;

import image.PubFunc;

import java.awt.Component;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

public class VideoDB {

 public String root;
 /**
  * Stays null until a shot is added or read loads a positive count; number, randomize and the
  * index methods use it without a null check.
  */
 private VideoShot[] shotlist = null;
 /**
  * Next id for addShot and addShotDir; write saves it and read restores it.
  */
 private int next_shotid;

 public VideoDB(String path) {
   root = path;
   next_shotid = 1;
 }

 public VideoDB(InputStream is) throws IOException {
   read(is);
 }

 public VideoShot addShot( String record) {
  StringTokenizer st = new StringTokenizer(record);
  // record holds whitespace-separated tokens: a name, then two integers; a missing token or a
  // non-numeric integer throws.
  VideoShot vs = new VideoShot( st.nextToken(),
                        Integer.parseInt(st.nextToken()),
			Integer.parseInt(st.nextToken()),
			root, next_shotid);

  if ( shotlist == null) {
   shotlist = new VideoShot[1];
  }
  else {
  // Grows by one slot per add, copying the old entries across.
  VideoShot[] newlist = new VideoShot[ shotlist.length+1];
  System.arraycopy( shotlist, 0, newlist, 0, shotlist.length);
  shotlist = newlist;
  }
  shotlist[ shotlist.length-1] = vs;
  // sort_method is a static shared by every VideoShot, so it is set again before each sort.
  VideoShot.sort_method = 0;
  PubFunc.quicksort(shotlist);
  next_shotid++;
  return vs;
 }

 public VideoShot addShotDir( String path) {
  int loc_next_id = next_shotid;
  // If the VideoShot constructor throws IOException, null is returned and neither the list nor
  // next_shotid changes.
  try {
   VideoShot vs = new VideoShot(root, loc_next_id, path);
   if ( shotlist == null) {
    shotlist = new VideoShot[1];
   }
   else {
   VideoShot[] newlist = new VideoShot[ shotlist.length+1];
   System.arraycopy( shotlist, 0, newlist, 0, shotlist.length);
   shotlist = newlist;
   }
   shotlist[ shotlist.length-1] = vs;
   VideoShot.sort_method = 0;
   PubFunc.quicksort(shotlist);
   if ( loc_next_id >= next_shotid)
   next_shotid = loc_next_id+1;
   return vs;
  }
  catch( IOException e) { return null;}
 }

 public int number() { return shotlist.length; }

 public VideoShot[] shots() { return shotlist;}

 public void randomize() {
  for ( int i=0; i<shotlist.length; i++)
   shotlist[i].randomize();
 }

 public void id_sort() {
  VideoShot.sort_method=0;
  PubFunc.quicksort(shotlist);
 }

 /**
  * Leaves the static sort_method at 1 until something sets it back to 0.
  */
 public void dist_sort() {
  VideoShot.sort_method=1;
  PubFunc.quicksort(shotlist);
 }

 public VideoShot getShot( int id) {
  int p = PubFunc.bsearch( shotlist, new VideoShot(id));
  if ( p == -1) return null;
  return shotlist[p];
 }

 public void delShot( int id) {
  // An unknown id gives -1 from bsearch and nothing is deleted.
  int p = PubFunc.bsearch( shotlist, new VideoShot(id));
  if ( p == -1) return;
  // The shot's clear runs before it leaves the array. With 5 shots and p=2, entries 0-1 are copied
  // as they are and 3-4 move to slots 2-3.
  shotlist[p].clear(root);
  VideoShot[] newlist = new VideoShot[ shotlist.length-1];
  if (p>0) System.arraycopy( shotlist, 0, newlist, 0, p);
  if (p<shotlist.length-1)
     System.arraycopy( shotlist, p+1, newlist, p, shotlist.length-p-1);
  shotlist = newlist;
 }

 public Image getShotIcon( int id, int size, Component cpnt) {
  int p = PubFunc.bsearch( shotlist, new VideoShot(id));
  if ( p == -1) return null;
  // scale maps the shot's width onto size: size 64 and width 320 give 0.2.
  float scale = (float)size/(float)shotlist[p].getWidth() ;
  return shotlist[p].getFrame( 0, root, scale, cpnt);
 }

 public Image getShotObjectIcon( int id, int size, Component cpnt) {
  int p = PubFunc.bsearch( shotlist, new VideoShot(id));
  if ( p == -1) return null;
  float scale = (float)size/(float)shotlist[p].getWidth() ;
  return shotlist[p].getVO( 0, root, scale, cpnt);
 }

 /**
  * p is an array position, not an id, so which shot it names follows the current sort order.
  */
 public Image getIndexIcon( int p, int size, Component cpnt) {
  float scale = (float)size/(float)shotlist[p].getWidth() ;
  return shotlist[p].getFrame( 0, root, scale, cpnt);
 }

 public Image getIndexObjectIcon( int p, int size, Component cpnt) {
  float scale = (float)size/(float)shotlist[p].getWidth() ;
  return shotlist[p].getVO( 0, root, scale, cpnt);
 }

 public void write( OutputStream os) throws IOException {
  // Text format: root, next_shotid, shot count, a blank line, then each shot header followed by a
  // blank line; read expects exactly this layout.
  PrintWriter pw = new PrintWriter(os, true);

  pw.println(root);
  pw.println(next_shotid);
  if ( shotlist != null) {
   pw.println(shotlist.length);
   pw.println("");
   for( int i=0; i<shotlist.length; i++) {
    shotlist[i].writeHeader(pw);
    pw.println("");
   }
  }
  else {
   pw.println(0);
   pw.println("");
  }
 }

 public void read( InputStream is) throws IOException {
  BufferedReader br = new BufferedReader(new InputStreamReader(is));

  root = br.readLine();
  next_shotid = Integer.parseInt(br.readLine());
  int num = Integer.parseInt(br.readLine());
  // Skips the blank line after the count, as the loop below skips the one after each header.
  br.readLine();
  // A count of 0 leaves shotlist as it was, which is null for an instance built from a stream.
  if (num > 0 ) {
   shotlist = new VideoShot[num];
   for (int i=0; i<num; i++) {
     shotlist[i] = new VideoShot(br, root);
     br.readLine();
   }
   VideoShot.sort_method=0;
   PubFunc.quicksort(shotlist);
  }
 }
}
