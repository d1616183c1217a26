/*
 * Stand-in for the material-dialogs library's MaterialDialog: the served library needs the old
 * Android support library, which is not served. Only what the app calls: a plain Android dialog
 * with the title, the text and an endless progress bar.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MaterialDialog extends Dialog {

  MaterialDialog(Builder builder) {
    super(builder.context);
    setTitle(builder.title);
    LinearLayout layout = new LinearLayout(builder.context);
    layout.setPadding(32, 32, 32, 32);
    if (builder.progress) {
      ProgressBar bar = new ProgressBar(builder.context);
      bar.setIndeterminate(true);
      layout.addView(bar);
    }
    TextView text = new TextView(builder.context);
    text.setText(builder.content);
    text.setPadding(32, 0, 0, 0);
    layout.addView(text);
    setContentView(layout);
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
