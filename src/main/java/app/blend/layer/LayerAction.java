/*
 * Callback that receives a Layer together with an int index.
 */
package app.blend.layer;

public interface LayerAction {
  public void apply(Layer layer, int index);

}
