// Stand-in for the MobVista SDK's ad frame (not served by any registry).
package com.mobvista.msdk.out;

public class Frame {
}
