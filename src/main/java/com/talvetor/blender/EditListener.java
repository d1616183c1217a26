package com.talvetor.blender;

/**
 * Told by the blend views just before they change the picture.
 */
public interface EditListener {
  void onEdit();
}
