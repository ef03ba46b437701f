// Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry reached here serves:
// only the members this app calls, drawing scrolling comment text over the video.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;

public abstract class BaseDanmakuParser {
    protected IDisplayer mDisp;

    protected abstract IDanmakus parse();

    public BaseDanmakuParser setDisplayer(IDisplayer displayer) {
        mDisp = displayer;
        return this;
    }

    public IDisplayer getDisplayer() {
        return mDisp;
    }

    public IDanmakus getDanmakus() {
        return parse();
    }
}
