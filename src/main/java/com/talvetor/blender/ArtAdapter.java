/*
 * Shows a list of art items as thumbnails in a RecyclerView and reports taps to a registered
 * listener. Every position uses view type 0, so every row is an ArtViewHolder inflated from
 * list_item_art. onBindViewHolder casts the item at that position to Art, loads its icon from the
 * app's assets through Picasso, and sets a click handler. The listener can be set or replaced at
 * any time, because the click handler reads the field when tapped, not when bound.
 */
package com.talvetor.blender;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvetor.arts.Art;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;
import java.util.Objects;

public class ArtAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private ArtClickListener listener;
  private final Context context;

  /**
   * Holds Art objects despite the Object type; binding casts each element to Art and throws
   * ClassCastException on anything else.
   */
  private final List<Object> items;

  public ArtAdapter(Context context, List<Object> items) {
    this.context = context;
    this.items = items;
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case 0:
        return new ArtViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_art, parent, false));
    }
    return new ArtViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_art, parent, false));
  }

  public void setOnArtClickListener(ArtClickListener listener) {
    this.listener = listener;
  }

  @Override public int getItemCount() {
    return items.size();
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
    int type = getItemViewType(position);

    switch (type) {
      case 0:
        ArtViewHolder holder = (ArtViewHolder) rawHolder;
        final Art art = (Art) items.get(position);
        if (art != null) {
          String imageUri = "file:///android_asset/arts/" + art.getPath() + "/" + art.getIcon();
          RequestCreator request = Picasso.get().load(imageUri);
          request.placeholder(Objects.requireNonNull(ContextCompat.getDrawable(context, R.color.dark_translucent)));
          request.into(holder.imageView);
        }

        // Set even when the item is null, so a tap then passes null to the listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            if (listener != null) {
              listener.onArtClick(art);
            }
          }
        });
    }
  }

  @Override public int getItemViewType(int position) {
    return 0;
  }

  public class ArtViewHolder extends RecyclerView.ViewHolder {
    private ImageView imageView;

    ArtViewHolder(View itemView) {
      super(itemView);
      imageView = itemView.findViewById(R.id.thumbnailImv);
    }
  }

  public interface ArtClickListener {
    void onArtClick(Art art);
  }
}
