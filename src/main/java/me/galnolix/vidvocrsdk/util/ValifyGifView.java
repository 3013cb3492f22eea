package me.galnolix.vidvocrsdk.util;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/** Shows a GIF resource and plays it. */
public class ValifyGifView extends ImageView {
    public ValifyGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the GIF scaled by scaleX and scaleY, played in a loop or once. Before Android 9,
     * which has no animated drawables, its first frame is shown.
     */
    public void setGifSrc(int gifRes, int scaleX, int scaleY, boolean playOnce) {
        setScaleX(scaleX);
        setScaleY(scaleY);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setImageResource(gifRes);
            return;
        }
        try {
            Drawable gif = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), gifRes));
            if (gif instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) gif).setRepeatCount(playOnce ? 0 : AnimatedImageDrawable.REPEAT_INFINITE);
                ((AnimatedImageDrawable) gif).start();
            }
            setImageDrawable(gif);
        } catch (IOException e) {
            setImageResource(gifRes);
        }
    }
}
