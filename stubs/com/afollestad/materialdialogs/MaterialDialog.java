/*
 * Stand-in for the material-dialogs library's MaterialDialog: the served library needs the old
 * Android support library, which is not served. Only what the app calls: a plain Android dialog
 * with the title, the text and an endless progress bar.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MaterialDialog extends Dialog {

  MaterialDialog(Builder builder) {
    super(builder.context);
    // The app's theme gives a plain dialog no title area, so the title is a view of its own.
    setTitle(builder.title);
    LinearLayout dialog = new LinearLayout(builder.context);
    dialog.setOrientation(LinearLayout.VERTICAL);
    dialog.setPadding(32, 32, 32, 32);
    TextView title = new TextView(builder.context);
    title.setText(builder.title);
    title.setTextSize(20);
    title.setPadding(0, 0, 0, 24);
    dialog.addView(title);
    LinearLayout layout = new LinearLayout(builder.context);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    dialog.addView(layout);
    if (builder.progress) {
      ProgressBar bar = new ProgressBar(builder.context);
      bar.setIndeterminate(true);
      layout.addView(bar);
    }
    TextView text = new TextView(builder.context);
    text.setText(builder.content);
    text.setPadding(32, 0, 0, 0);
    layout.addView(text);
    setContentView(dialog);
  }

  public static class Builder {
    final Context context;
    CharSequence title;
    CharSequence content;
    boolean progress;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder title(int title) {
      this.title = context.getText(title);
      return this;
    }

    public Builder content(int content) {
      this.content = context.getText(content);
      return this;
    }

    /**
     * Only an endless bar is offered; the maximum is ignored.
     */
    public Builder progress(boolean indeterminate, int max) {
      this.progress = indeterminate;
      return this;
    }

    public MaterialDialog build() {
      return new MaterialDialog(this);
    }
  }
}
