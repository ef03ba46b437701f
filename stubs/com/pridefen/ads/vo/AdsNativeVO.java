// Stand-in for the YeahMobi CloudTech ad SDK's raw native ad data (an ad network; no registry
// serves it).
package com.pridefen.ads.vo;

public class AdsNativeVO {
    public String title;
    public String desc;
}
