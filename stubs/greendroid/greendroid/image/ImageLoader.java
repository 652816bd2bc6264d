/*
 * Stand-in for GreenDroid's ImageLoader (an old UI library that no registry serves): the app only
 * names it as a field type.
 */
package greendroid.image;

public class ImageLoader {
}
