// Stand-in for Matisse's ImageEngine: how a picker would load an image into a view. The stand-in Matisse hands the
// picking to the system picker, which draws its own thumbnails, so nothing here calls it.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
}
