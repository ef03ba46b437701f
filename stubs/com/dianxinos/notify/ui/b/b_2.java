// Stand-in for the DianXin notify UI library's dimension helper (not served by any registry):
// dp to pixels.
package com.dianxinos.notify.ui.b;

import android.content.Context;

public class b_2 {
    public static int a(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
