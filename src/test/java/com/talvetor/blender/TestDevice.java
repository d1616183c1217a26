package com.talvetor.blender;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Makes the Robolectric device a phone's: external storage mounted, and the content providers of
 * the app's manifest running, as the system starts them with the app.
 */
final class TestDevice {
  private TestDevice() {
  }

  @SuppressWarnings("unchecked")
  static void start() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    android.content.Context context = RuntimeEnvironment.getApplication();
    ProviderInfo[] providers = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
    for (ProviderInfo info : providers) {
      Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
    }
  }
}
