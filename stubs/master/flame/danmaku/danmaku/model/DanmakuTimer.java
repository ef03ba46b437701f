// Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry reached here serves:
// only the members this app calls, drawing scrolling comment text over the video.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;
}
