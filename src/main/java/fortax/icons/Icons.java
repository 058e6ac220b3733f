/*
 * Icons declares an empty class with no fields or methods.
 */
package fortax.icons;

public class Icons {

}
