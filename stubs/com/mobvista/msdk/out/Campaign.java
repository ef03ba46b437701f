// Stand-in for the MobVista SDK's ad campaign (not served by any registry).
package com.mobvista.msdk.out;

public class Campaign {
}
