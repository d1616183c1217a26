/*
 * Holds a closed outline as parallel x and y integer arrays, with their bounding Rect computed
 * once at construction. contains answers point-in-polygon tests with an even-odd crossing count,
 * and toPath turns the vertices into a closed Path for drawing. Vertices keep the order of the
 * input list.
 */
package app.blend.layer;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

public class Polygon {

  private final int[] yPoints;
  private final int[] xPoints;
  private Rect bounds;
  private final int sideCount;

  /**
   * Copies only the coordinates, so later changes to the Point objects do not affect this polygon.
   */
  public Polygon(List<Point> sides) {


    this.sideCount = sides.size();
    this.yPoints = new int[this.sideCount];
    this.xPoints = new int[this.sideCount];

    for (int i = 0; i < this.sideCount; i++) {
      this.yPoints[i] = sides.get(i).y;
      this.xPoints[i] = sides.get(i).x;
    }
    computeBounds();
  }

  private void computeBounds() {
    // With no vertices the method returns early, which leaves bounds null.
    if (this.xPoints.length == 0 || this.yPoints.length == 0) {
      return;
    }
    // bounding box of the vertices
    int minX = Integer.MAX_VALUE;
    int maxX = -Integer.MAX_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = -Integer.MAX_VALUE;
    int sumX = 0;
    int sumY = 0;
    for (int i = 0; i < this.xPoints.length; ++i) {
      int x = this.xPoints[i];
      int y = this.yPoints[i];
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
      sumX += this.xPoints[i];
      sumY += this.yPoints[i];

    }
    Point c = new Point(sumX / this.xPoints.length, sumY / this.xPoints.length);
    bounds = new Rect(minX, minY, maxX, maxY);

  }

  // ray-casting algorithm
  public boolean contains(final float x, final float y) {

    boolean contains = false;

    // Walks each edge from vertex j to vertex i, starting with the closing edge from the last
    // vertex back to the first.
    for (int i = 0, j = sideCount - 1; i < sideCount; j = i++) {
      if ((yPoints[i] < y) && (yPoints[j] >= y) ||
          (yPoints[j] < y) && (yPoints[i] >= y)) {
        // The straddle test makes the two y values differ, so this float division never divides by
        // zero. Example: for the square (0,0),(0,10),(10,10),(10,0) and the point (5,5), only the
        // left edge crosses at x=0 < 5, so the result is true.
        if (xPoints[i] + (y - yPoints[i]) / (yPoints[j] - yPoints[i]) * (xPoints[j] - xPoints[i]) < x) {
          contains = !contains;
        }
      }


    }
    return contains;
  }

  /**
   * Starts at the first vertex, adds a line to each following one, then draws a line back to the
   * first vertex to close the outline.
   */
  public Path toPath() {
    Path path = new Path();
    int c1 = 0;
    int c2 = 0;
    for (int i = 0; i < sideCount; i++) {
      if (i == 0) {
        path.moveTo(xPoints[i], yPoints[i]);
        c1 = xPoints[i];
        c2 = yPoints[i];
      } else {
        path.lineTo(xPoints[i], yPoints[i]);
      }

    }
    path.lineTo(c1, c2);
    return path;
  }

  @Override
  public String toString() {
    return "Polygon [polyY=" + Arrays.toString(yPoints) + ", polyX=" + Arrays.toString(xPoints)
        + ", polySides="
        + sideCount + "]";
  }

  public Rect getBounds() {
    return bounds;
  }

}
