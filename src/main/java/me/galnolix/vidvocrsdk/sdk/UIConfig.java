package me.galnolix.vidvocrsdk.sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.List;

/** The custom look of the capture screen: button shape, tutorial order and icon. */
public class UIConfig {
    private float mainButtonCornerRadiusDp;
    private float mainButtonHeightDp;
    private List<UI.View> instructionsOrder;
    private byte[] instructionsIconBytes;
    private Integer instructionsIcon;

    public float getMainButtonCornerRadiusDp() {
        return mainButtonCornerRadiusDp;
    }

    public float getMainButtonHeightDp() {
        return mainButtonHeightDp;
    }

    public List<UI.View> getInstructionsOrder() {
        return instructionsOrder;
    }

    public byte[] getInstructionsIconBytes() {
        return instructionsIconBytes;
    }

    /** The icon as a drawable resource id, or null. */
    public Integer getInstructionsIcon() {
        return instructionsIcon;
    }

    /** The tutorial icon: from its bytes when given, else from its resource, else null. */
    public Drawable getEffectiveIcon(Context context) {
        if (instructionsIconBytes != null && instructionsIconBytes.length > 0) {
            return new BitmapDrawable(context.getResources(),
                    BitmapFactory.decodeByteArray(instructionsIconBytes, 0, instructionsIconBytes.length));
        }
        return instructionsIcon != null ? ContextCompat.getDrawable(context, instructionsIcon) : null;
    }
}
