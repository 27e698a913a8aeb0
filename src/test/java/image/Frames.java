package image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Test frames: a noisy square moving STEP pixels a frame to the right over a still
 * noisy checkerboard; with twoTone its right half is yellow, its left half red.
 */
public class Frames {
  public static final int S = 24, X0 = 20, Y0 = 24, STEP = 3;

  public static int[] frame(int f, int w, int h, boolean twoTone) {
    // Fixed seeds make every call for frame f give the same pixels, and the square's noise does
    // not depend on f, so its texture moves with it.
    Random bg = new Random(5), sq = new Random(7);
    int[] rgb = new int[w*h];
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        // Noise lies in -12..12 and pixel() clamps the sum to 0..255.
        int e = bg.nextInt(25) - 12;
        rgb[y*w+x] = pixel(40 + ((x/8 + y/8) % 2 == 1 ? 60 : 0) + e, 90 + e, 140 + e);
      }
    for (int y = 0; y < S; y++)
      for (int x = 0; x < S; x++) {
        int e = sq.nextInt(25) - 12;
        int g = twoTone && x >= S/2 ? 200 : 60;
        // Nothing is bounds-checked: X0+STEP*f+S must not exceed w (f up to 17 for w = 96), and
        // Y0+S = 48 must not exceed h.
        rgb[(Y0+y)*w + X0 + STEP*f + x] = pixel(230 + e, g + e, 40 + e);
      }
    return rgb;
  }

  public static int pixel(int r, int g, int b) {
    return (clip(r) << 16) | (clip(g) << 8) | clip(b);
  }

  static int clip(int v) { return Math.max(0, Math.min(255, v)); }

  /** writes n frames dir/img<f>.ppm and returns dir */
  public static File write(File dir, int n, int w, int h, boolean twoTone) throws IOException {
    dir.mkdirs();
    for (int f = 0; f < n; f++) {
      FileOutputStream os = new FileOutputStream(new File(dir, "img" + f + ".ppm"));
      ImageIO.savePPM(os, frame(f, w, h, twoTone), w, h);
      os.close();
    }
    return dir;
  }

  /** true when (x,y) lies in the square of frame f */
  public static boolean inSquare(int f, int x, int y) {
    return x >= X0 + STEP*f && x < X0 + STEP*f + S && y >= Y0 && y < Y0 + S;
  }

  /** runs a main class in a new JVM in dir; returns its exit code */
  public static int java(File dir, String main, String... args) throws Exception {
    // Without the basedir property, paths start from the current directory.
    String base = System.getProperty("basedir", new File("").getAbsolutePath());
    String cp = base + "/target/classes" + File.pathSeparator + base + "/target/test-classes"
      + File.pathSeparator + base + "/target/lib/*";
    String[] cmd = new String[args.length + 5];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-Djava.awt.headless=true";
    cmd[2] = "-cp";
    cmd[3] = cp;
    cmd[4] = main;
    System.arraycopy(args, 0, cmd, 5, args.length);
    // The child's output and errors go to <tmpdir>/<main>.log; only the exit code comes back.
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
      .redirectOutput(new File(System.getProperty("java.io.tmpdir"), main + ".log")).start();
    return p.waitFor();
  }
}
