// Stand-in for the DianXin notify UI library's init (not served by any registry): keeps the
// configuration's context for the data pipe.
package com.dianxinos.notify.ui;

import com.dianxinos.library.notify.c_2;

public class b_2 {
    public static void a(c_2.d_2 config) {
        c_2.init(config.a);
    }
}
