/*
 * Declares an empty public class with no fields or methods.
 */
package ralleren.standstarter;

public class UpdateMap {
}
