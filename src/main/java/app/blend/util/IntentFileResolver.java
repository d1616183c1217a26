package app.blend.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The image picker's intent, and the picked image from its answer.
 */
public final class IntentFileResolver {
  private IntentFileResolver() {
  }

  public static Intent createPickerIntent(Activity activity) {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    return intent;
  }

  /**
   * The picked image's Uri, or null when nothing was picked.
   */
  public static Uri resolve(Activity activity, int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null) {
      return null;
    }
    return data.getData();
  }
}
