/*
 * Declares an empty public class with no fields or methods.
 */
package cluster.lb;

public class UnusedMarker {

}
