/*
 * Callback that receives the position of a tapped photo.
 */
package com.cyrivel.wallpapers.teen;

public interface PhotoClickListener
{
    void openContent(int index);
}
