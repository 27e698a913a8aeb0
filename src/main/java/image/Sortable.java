package image;

/**
 * Sortable objects need to implement comparison in order to work with
 *  quicksort and bsearch. */

public interface Sortable {

/**
 * Return 1 if this is bigger than the other object; 0 if equal;
 * -1 if smaller.
 */

public int compare(Object o);

}
