import db.ObjectFeature;
import db.VideoDB;
import db.VideoObject;
import db.VideoRegion;
import db.VideoShot;
import image.XPolygon;

import java.io.File;
import java.io.FileOutputStream;
import java.awt.Rectangle;

/**
 * Imports a folder of frames into a new database at ROOT, follows the object drawn as
 * the rectangle X Y W H on frame 0, splits it into regions and prints what it found.
 * Usage: java -cp "target/classes:target/lib/*" example/ShotExample.java ROOT FRAMES_DIR X Y W H
 */
public class ShotExample {
    public static void main(String[] args) throws Exception {
        String root = args[0];
        int x = Integer.parseInt(args[2]), y = Integer.parseInt(args[3]);
        int w = Integer.parseInt(args[4]), h = Integer.parseInt(args[5]);
        // shot.write and the FileOutputStream below both write under root, and neither creates a
        // missing folder.
        new File(root).mkdirs();
        VideoDB db = new VideoDB(root);
        VideoShot shot = db.addShotDir(args[1]);

        // Corners are inclusive pixel coordinates, so the box spans x..x+W-1. For example, X=10
        // and W=4 give columns 10 to 13.
        shot.addObject(new XPolygon(new int[] {x, x+w-1, x+w-1, x},
                                    new int[] {y, y, y+h-1, y+h-1}, 4), 0);
        // Frame 0 holds the drawn outline, so it is segmented first and the later frames follow in
        // order.
        shot.segment(0, root);
        for (int i = 1; i < shot.getFrameNum(); i++) shot.track(i, root);
        shot.setRGColorWeight(1, 2, 2); // colour counts twice as much as lightness
        shot.rg_segment(0, root);
        for (int i = 1; i < shot.getFrameNum(); i++) shot.rg_track(i, root);
        shot.rg_merge(root);

        shot.write(root);
        FileOutputStream os = new FileOutputStream(root + File.separator + "v.db");
        db.write(os);
        os.close();

        VideoObject vo = shot.getObjects()[0];
        for (int i = 0; i < shot.getFrameNum(); i++) {
            // Regions keep absolute frame numbers, while i counts from 0 within the shot.
            int f = shot.getStartFrame() + i, n = 0;
            // Counts the regions whose span covers f, with both ends inclusive.
            for (VideoRegion vr : vo.getRegions())
                if (vr.start_frame <= f && f <= vr.end_frame) n++;
            Rectangle r = vo.getBoundingBox(f);
            System.out.println("frame " + f + ": object at " + r.x + "," + r.y + " " +
                               r.width + "x" + r.height + ", " + n + " regions");
        }
        ObjectFeature of = vo.compute(shot, false, root);
        System.out.println("pixels " + of.pixelnum + ", perimeter " + of.perimeter +
                           ", circularity " + of.circularity + ", aspect ratio " + of.aspect_ratio);
    }
}
