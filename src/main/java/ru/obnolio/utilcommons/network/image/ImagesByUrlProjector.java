/*
 * Contract for showing the image at a given URL in an ImageView.
 */
package ru.obnolio.utilcommons.network.image;

import android.widget.ImageView;

public interface ImagesByUrlProjector {

    void displayImage(String url, ImageView imageView);

}
