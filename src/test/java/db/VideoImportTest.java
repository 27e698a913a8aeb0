/*
 * Encodes eight generated frames into an MPEG-1 clip with the ffmpeg command line tool. It then
 * runs this class's main in a second JVM inside the stubs directory. That main builds a VideoDB at
 * the given root, adds a shot from the clip argument and writes the database to v.db. The test
 * reads v.db back and checks the shot's start, length, size and decoded pixels against the
 * generated frames, so the child JVM must finish with exit code 0 before the file is opened.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import image.Frames;
import image.ImageData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoImportTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** run in stubs/, where mpeg2dec/mpeg2dec is: ROOT "VIDEO START DURATION" */
  public static void main(String[] args) throws Exception {
    VideoDB db = new VideoDB(args[0]);
    // args[1] arrives as one string holding the clip path, start and length, since the test passes
    // clip + " 2 5" as a single argument.
    db.addShot(args[1]);
    FileOutputStream os = new FileOutputStream(args[0] + "/v.db");
    db.write(os);
    os.close();
  }

  @Test public void addShotDecodesTheClipThroughTheDecoder() throws Exception {
    File in = Frames.write(tmp.newFolder("in"), 8, 96, 72, false);
    File clip = new File(tmp.getRoot(), "clip.mpg");
    Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-framerate", "25",
        "-i", in + "/img%d.ppm", "-c:v", "mpeg1video", "-q:v", "2", clip.getPath()).inheritIO().start();
    // A non-zero exit here means the clip was never made, so the test stops before the decoder
    // step.
    assertEquals(0, p.waitFor());

    File root = tmp.newFolder("db");
    File stubs = new File(System.getProperty("basedir", ""), "stubs").getAbsoluteFile();
    // The child JVM runs with stubs as its working directory, so the decoder found there is the
    // one used.
    assertEquals(0, Frames.java(stubs, "db.VideoImportTest", root.getPath(), clip + " 2 5"));
    FileInputStream is = new FileInputStream(new File(root, "v.db"));
    // Shot 1 is the first and only shot the child added.
    VideoShot shot = new VideoDB(is).getShot(1);
    is.close();
    assertEquals(2, shot.getStartFrame());
    assertEquals(5, shot.getFrameNum());
    assertEquals(96, shot.getWidth());
    assertEquals(72, shot.getHeight());
    // frame 0 of the shot is frame 2 of the clip
    ImageData d = shot.getImageData(0, root.getPath());
    int[] rgb = Frames.frame(2, 96, 72, false);
    double diff = 0;
    for (int i = 0; i < rgb.length; i++) {
      // Expected gray uses the 0.299/0.587/0.114 weights, truncated by the int cast.
      int g = (int) (0.299f*(rgb[i] >> 16) + 0.587f*((rgb[i] >> 8) & 255) + 0.114f*(rgb[i] & 255));
      // Index i maps to x = i % 96 and y = i / 96; for example, i = 200 is pixel (8, 2).
      diff += Math.abs(g - d.pg(i % 96, i / 96));
    }
    // The mean absolute gray error per pixel must stay within 4 levels, which leaves room for
    // lossy MPEG coding.
    assertEquals(0, diff/rgb.length, 4);
    // the red square starts at its place in frame 2
    int y = Frames.Y0 + Frames.S/2, x = Frames.X0 + 2*Frames.STEP;
    float[][][] luv = d.getLuvImage(null);
    // Channel 1 of the Luv pixel is u: two pixels inside the red square it must be high, and three
    // pixels left, on the background, it must be low.
    assertTrue(luv[y][x+2][1] > 50);
    assertTrue(luv[y][x-3][1] < 20);
  }
}
