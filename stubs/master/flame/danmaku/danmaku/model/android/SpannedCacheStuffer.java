// Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry reached here serves:
// only the members this app calls, drawing scrolling comment text over the video.
package master.flame.danmaku.danmaku.model.android;

/** Draws the danmaku text as the Spanned it is, images included. */
public class SpannedCacheStuffer extends BaseCacheStuffer {
}
