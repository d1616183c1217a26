package app.icons.drawable;

import android.content.Context;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

/**
 * An icon font drawable: the iconics library's, with setters beside its chained calls.
 */
public class IconDrawable extends IconicsDrawable {

  public IconDrawable(Context context) {
    super(context);
  }

  public IconDrawable(Context context, IIcon icon) {
    super(context, icon);
  }

  public void setIcon(IIcon icon) {
    icon(icon);
  }

  public void setColor(int color) {
    color(color);
  }

  public void setSizeDp(int size) {
    sizeDp(size);
  }
}
