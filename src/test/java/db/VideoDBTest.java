/*
 * Runs one scenario through VideoDB: importing frame folders (an empty one, and one whose names
 * are zero-padded), writing the catalogue to bytes and reading it back, then frame and icon
 * access, sorting by distance and by id, randomize, deletion and the next shot id.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import image.Frames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoDBTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void shotsAreImportedSavedFoundOrderedAndDeleted() throws Exception {
    String root = tmp.newFolder("db").getPath();
    VideoDB db = new VideoDB(root);
    // Folder a gets 3 frames of 64 by 56 and folder b gets 5 frames of 80 by 56.
    File a = Frames.write(tmp.newFolder("a"), 3, 64, 56, false);
    File b = Frames.write(tmp.newFolder("b"), 5, 80, 56, true);
    // numbers written with leading zeros: the frames are found under the padded name
    for (int f = 0; f < 5; f++) new File(b, "img" + f + ".ppm").renameTo(new File(b, "img0000" + f + ".ppm"));
    // An empty folder yields null and adds no shot, so the count below is 2.
    assertNull(db.addShotDir(tmp.newFolder("empty").getPath()));
    db.addShotDir(a.getPath());
    db.addShotDir(b.getPath());
    assertEquals(2, db.number());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    db.write(bytes);
    VideoDB back = new VideoDB(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(2, back.number());
    VideoShot s2 = back.getShot(2);
    assertEquals(5, s2.getFrameNum());
    assertEquals(80, s2.getWidth());
    assertEquals(56, s2.getHeight());
    assertEquals(3, back.getShot(1).getFrameNum());
    assertNull(back.getShot(3));
    assertEquals(80, s2.getImageData(4, root).col());
    // Half of the width 80 is 40.
    assertEquals(40, s2.getFrame(0, root, 0.5f, null).getWidth(null));
    // Shot 2 has frames 0 to 4, so index 5 yields null.
    assertNull(s2.getImageData(5, root));

    assertEquals(32, back.getShotIcon(2, 32, null).getWidth(null));
    assertEquals(16, back.getIndexIcon(0, 16, null).getWidth(null));

    back.shots()[0].distance = 7;
    back.shots()[1].distance = 3;
    back.dist_sort();
    assertEquals(2, back.shots()[0].getSID());
    back.id_sort();
    assertEquals(1, back.shots()[0].getSID());
    back.randomize();
    // randomize is expected to place every distance in [100000, 110000).
    for (VideoShot s : back.shots()) assertTrue(s.distance >= 100000 && s.distance < 110000);

    back.delShot(1);
    assertEquals(1, back.number());
    // Deleting a shot also removes its folder under the root.
    assertFalse(new File(root, "1").exists());
    assertTrue(new File(root, "2").isDirectory());
    // the next shot gets a new id
    assertEquals(3, back.addShotDir(a.getPath()).getSID());
  }
}
