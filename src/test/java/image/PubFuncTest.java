/*
 * Tests PubFunc on generated data. xkmeans, xkmeans_max and kmeans must find the leaders of
 * well-separated point clusters, checked through nearest. quicksort, bsearch and median are also
 * checked. clusters places each group around (c, -c) with a uniform spread of plus or minus 1,
 * using a fixed seed so results repeat.
 */
package image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.junit.Test;

public class PubFuncTest {

  /** n points around each centre, spread +-1 */
  static float[][] clusters(float[] centres, int[] n) {
    Random r = new Random(11);
    int total = 0;
    for (int k : n) total += k;
    float[][] v = new float[total][];
    for (int c = 0, i = 0; c < centres.length; c++)
      for (int k = 0; k < n[c]; k++, i++)
        v[i] = new float[] { centres[c] + r.nextFloat()*2 - 1, -centres[c] + r.nextFloat()*2 - 1 };
    return v;
  }

  static float[][] sorted(float[][] m) {
    m = m.clone();
    // The leaders are sorted by their first coordinate, so the check does not depend on the order
    // xkmeans returns them in.
    Arrays.sort(m, Comparator.comparingDouble(a -> a[0]));
    return m;
  }

  /** the leader nearest to c, within 0.5 */
  static void assertLeader(float[][] leaders, float... c) {
    assertArrayEquals(c, leaders[PubFunc.nearest(leaders, c, null)], 0.5f);
  }

  @Test public void clusteringFindsWellSeparatedClusters() {
    float[][] v = clusters(new float[] { 0, 50 }, new int[] { 40, 60 });
    float[][] x = PubFunc.xkmeans(v, 4, null, 10, null, 0, 10);
    assertLeader(x, 0, 0);
    assertLeader(x, 50, -50);
    float[][] k = PubFunc.kmeans(v, 2, null, new float[][] { {10, -10}, {40, -40} }, 0);
    assertLeader(k, 0, 0);
    assertLeader(k, 50, -50);
  }

  @Test public void xkmeansMaxKeepsClustersFartherApartThanHalfTheThreshold() {
    float[][] x = PubFunc.xkmeans_max(clusters(new float[] { 0, 20, 40 }, new int[] { 30, 30, 30 }), 3, null, 10, null, 0, 10);
    assertLeader(x, 0, 0);
    assertLeader(x, 20, -20);
    assertLeader(x, 40, -40);
  }

  @Test public void xkmeansDropsTheSmallestClustersPastMaxk() {
    float[][] v = clusters(new float[] { 0, 50, 100 }, new int[] { 30, 5, 40 });
    // With 2 as the last argument, only two leaders remain: the 5-point cluster at 50 is dropped,
    // leaving 0 and 100.
    float[][] x = sorted(PubFunc.xkmeans(v, 4, null, 10, null, 0, 2));
    assertEquals(2, x.length);
    assertEquals(0, x[0][0], 0.5f);
    assertEquals(100, x[1][0], 0.5f);
  }

  @Test public void sortSearchAndMedian() {
    IndexSortable[] s = new IndexSortable[7];
    int[] keys = { 9, 2, 7, 4, 11, 0, 5 };
    for (int i = 0; i < keys.length; i++) s[i] = new IndexSortable(keys[i], "k" + keys[i]);
    PubFunc.quicksort(s);
    // compare gives -1 for each strictly ascending pair of keys after sorting.
    for (int i = 1; i < s.length; i++) assertEquals(-1, s[i-1].compare(s[i]));
    assertEquals("k7", s[PubFunc.bsearch(s, new IndexSortable(7, null))].obj);
    // An absent key, 8, gives -1.
    assertEquals(-1, PubFunc.bsearch(s, new IndexSortable(8, null)));
    int[] iv = { 3, 1, 2 };
    PubFunc.quicksort(iv);
    assertArrayEquals(new int[] { 1, 2, 3 }, iv);
    // With four values, the median returned is the upper middle one, 3; with three values it is
    // the middle one, 5.
    assertEquals(3f, PubFunc.median(new float[] { 4, 1, 3, 2 }), 0f);
    assertEquals(5f, PubFunc.median(new float[] { 9, 5, 1 }), 0f);
  }
}
