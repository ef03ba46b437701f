// Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry reached here serves:
// only the members this app calls, drawing scrolling comment text over the video.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;

    public int type;
    public long time;
    public CharSequence text;
    public int textColor;
    public int textShadowColor;
    public float textSize = -1;
    public int borderColor;
    public int padding;
    public byte priority;
    public boolean isLive;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
