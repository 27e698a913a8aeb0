package image;

/**
 * An int key with an attached object, sorted by the key.
 */
 public class IndexSortable implements Sortable {

 public int index;
 public Object obj;

 public IndexSortable(int index, Object obj) {
  this.index = index;
  this.obj = obj;
 }

 public int compare(Object o) {
  // Comparing instead of subtracting cannot overflow for keys far apart.
  int other = ((IndexSortable) o).index;
  if (index > other) return 1;
  if (index < other) return -1;
  return 0;
 }

}
