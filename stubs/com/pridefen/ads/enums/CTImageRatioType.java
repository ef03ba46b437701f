// Stand-in for the YeahMobi CloudTech ad SDK's image ratio types (an ad network; no registry
// serves it).
package com.pridefen.ads.enums;

public enum CTImageRatioType {
    RATIO_19_TO_10,
    RATIO_1_TO_1
}
