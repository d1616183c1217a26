/*
 * Two no-argument callbacks, refresh and release, that a Layer can hold through setListener.
 */
package app.blend;

public interface Listener {
  void refresh();

  void release();
}
