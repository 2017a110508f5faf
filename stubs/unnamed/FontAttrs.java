// Stand-in for core's R.styleable FontFamily and FontFamilyFont attribute arrays.
package unnamed;

import net.obdalin.timelog.activation.R;

public final class FontAttrs {
    public static final int[] FONT_FAMILY = {
            R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy,
            R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};

    public static final int[] FONT_FAMILY_FONT = {
            android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle,
            android.R.attr.ttcIndex, android.R.attr.fontVariationSettings,
            R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
}
