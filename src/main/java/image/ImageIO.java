package image;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image files: binary PPM (P6) and PGM (P5) output, and pictures (JPEG)
 * read through javax.imageio.
 */
 public class ImageIO {

 /* binary P6 from 0xRRGGBB pixels, row by row */
 static public void savePPM(OutputStream os, int[] rgb, int w, int h)
  throws IOException {
  // Each pixel becomes 3 bytes; the byte casts keep the low 8 bits of each channel.
  byte[] b = new byte[w*h*3];
  for (int i=0, k=0; i<w*h; i++) {
   b[k++] = (byte)(rgb[i] >> 16);
   b[k++] = (byte)(rgb[i] >> 8);
   b[k++] = (byte) rgb[i];
  }
  // A maxval of 255 is the only depth ImageData reads back.
  os.write(("P6\n"+w+" "+h+"\n255\n").getBytes());
  os.write(b);
  os.flush();
 }

 /* binary P5 from gray levels, row by row */
 static public void savePGM(OutputStream os, byte[] gray, int w, int h)
  throws IOException {
  os.write(("P5\n"+w+" "+h+"\n255\n").getBytes());
  // Only the first w*h bytes of gray are written.
  os.write(gray, 0, w*h);
  os.flush();
 }

 /* the picture in file scaled by scale, or null when it cannot be read */
 static public Image getImage(String file, Component c, float scale) {
  File f = new File(file);
  if (!f.isFile()) return null;
  try {
   BufferedImage b = javax.imageio.ImageIO.read(f);
   // javax.imageio returns null for a format it has no reader for.
   if (b == null) return null;
   return scale(b, scale);
  } catch (IOException e) {
   return null;
  }
 }

 static Image scale(BufferedImage b, float scale) {
  // Each side is at least 1 pixel. For example, width 3 at scale 0.1 rounds to 0 and becomes 1.
  int w = Math.max(1, Math.round(b.getWidth()*scale));
  int h = Math.max(1, Math.round(b.getHeight()*scale));
  // An unchanged size returns b itself, not a new image.
  if (w == b.getWidth() && h == b.getHeight()) return b;
  BufferedImage s = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
  Graphics2D g = s.createGraphics();
  g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                     RenderingHints.VALUE_INTERPOLATION_BILINEAR);
  g.drawImage(b, 0, 0, w, h, null);
  g.dispose();
  return s;
 }

}
