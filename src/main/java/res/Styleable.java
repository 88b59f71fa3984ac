package res;

import com.ellelor.mlbbnewheroringtones.R;

/**
 * The attribute sets of the app's own views, as aapt generates them.
 */
public final class Styleable {
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
}
