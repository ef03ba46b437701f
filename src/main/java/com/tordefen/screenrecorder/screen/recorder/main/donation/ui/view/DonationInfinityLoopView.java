/*
 * Draws an endless right-to-left ticker of donor names and amounts directly on a canvas. New
 * entries wait in a pending queue and move into a visible queue when there is room at the right
 * edge. They move to a recycled queue once they scroll fully off the left. When nothing new is
 * pending, recycled entries are shown again, so the ticker keeps looping. Each frame shifts
 * everything 3 px left and, while running, schedules the next frame itself.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

public class DonationInfinityLoopView extends View {

    private ConcurrentLinkedDeque<ScrollItem> pendingQueue;  //这个队列放待展示的信息
    private ConcurrentLinkedDeque<ScrollItem> visibleQueue;  //这个队列放正在滚动显示的信息
    private ConcurrentLinkedDeque<ScrollItem> recycledQueue;  //这个队列放已经滚动显示完毕的信息。
    private Paint strokePaint;
    private Paint fillPaint;
    private Paint highlightPaint;
    /**
     * Left-edge base of the first drawn item for the next frame; lowering it by 3 each frame
     * produces the scroll.
     */
    private int scrollX;
    private int viewWidth;
    private int viewHeight;
    private boolean running = false;

    public DonationInfinityLoopView(Context context) {
        this(context,null);
    }

    public DonationInfinityLoopView(Context context,AttributeSet attrs){
        this(context,attrs,0);
    }

    public DonationInfinityLoopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    private void initPaints(Context context){
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textSize = getResources().getDimensionPixelOffset(R.dimen.donation_loop_info_text_size);
        strokePaint.setTextSize(textSize);
        strokePaint.setColor(context.getResources().getColor(R.color.durec_live_comment_stoke_color));
        strokePaint.setStrokeWidth(5);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(strokePaint);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(context.getResources().getColor(R.color.subscribe_brown));

        highlightPaint = new Paint(fillPaint);
        highlightPaint.setColor(Color.WHITE);

        pendingQueue=new ConcurrentLinkedDeque<ScrollItem>();
        visibleQueue=new ConcurrentLinkedDeque<ScrollItem>();
        recycledQueue=new ConcurrentLinkedDeque<ScrollItem>();
        // viewWidth is still 0 here; onSizeChanged sets the real starting position.
        scrollX=viewWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Items are laid out in a chain: each starts at the previous item's right edge plus its
        // own offsetX gap, and the first starts at scrollX.
        int lastItemOffset = scrollX;
        int lastItemWidth = Integer.MAX_VALUE;
        Iterator<ScrollItem> iterator = visibleQueue.iterator();
        while(iterator.hasNext()){
            ScrollItem item = iterator.next();
            Logger.info("donation",item.donation.getName()+":"+item.offsetX+":"+lastItemOffset);
            int offsetX = lastItemOffset+item.offsetX;
            int offsetWidth = item.totalWidth+offsetX;
            // The item is fully past the left edge. Removing it through the iterator is allowed by
            // the concurrent deque, and the item is kept for reuse.
            if(offsetWidth<0){
                iterator.remove();
                recycledQueue.add(item);
            }else{
                // lastItemWidth records the base of the first drawn item. When an item was removed
                // before it, that base is the removed item's right edge, so the next item keeps
                // its on-screen position on the following frame.
                if(lastItemWidth!=Integer.MAX_VALUE){
                    lastItemOffset=lastItemWidth;
                }
                // Drawing with the stroke paint first and the fill paint over it gives outlined
                // text. The baseline is two thirds of the height with integer division, for
                // example 60 for a 90 px view.
                canvas.drawText(item.donation.getName(), offsetX, viewHeight / 3* 2,strokePaint);
                canvas.drawText(item.donation.getName(), offsetX, viewHeight / 3 * 2,fillPaint);
                String money = "$" + item.donation.getDisplayAmount();
                // The 10 px gap after the name matches the 10 added to totalWidth in addDonation.
                int offset = offsetX+item.nameWidth+10;
                canvas.drawText(money, offset, viewHeight / 3 * 2,strokePaint);
                canvas.drawText(money, offset, viewHeight / 3 * 2,highlightPaint);
                lastItemWidth=lastItemOffset;
            }
            lastItemOffset=offsetWidth;
        }
        // No item was drawn, so the end of the chain becomes the next base.
        if(lastItemWidth==Integer.MAX_VALUE){
            lastItemWidth=lastItemOffset;
        }
        // lastItemOffset is now the right edge of the last item, or scrollX when nothing is
        // visible.
        if(lastItemOffset<=viewWidth-40){   //最后一个元素滚出了 -40 的位置就开始展示下一块。
            ScrollItem item = getOneDonationInfo();//得到下一个待展示的元素。
            if(item!=null) {
                // This places the new item exactly at the right edge: for a 1000 px view whose
                // last item ends at 950, offsetX is 50 and the item starts at 950 + 50 = 1000.
                item.offsetX=viewWidth-lastItemOffset;  //offset 的量要加上 【当前屏幕的 宽度】- 【最后一个元素到原点到距离】
                visibleQueue.add(item);
                if(visibleQueue.size()==1){  //刚刚开始时，这个元素从屏幕右边缘开始滚入。
                    // With the base at the view width and offsetX 0, scrollX below restarts at
                    // viewWidth - 3.
                    lastItemWidth=viewWidth;
                    item.offsetX=0;
                }
            }
        }

        // Each frame is redrawn straight away while running, so the 3 px step per frame sets the
        // scroll speed.
        scrollX = lastItemWidth - 3;
        if(running) {
            invalidate();
        }
    }

    public void setRunning(boolean running){
        if(running){
            this.running=true;
            // postInvalidate can be called from any thread; after that the redraws keep going
            // through invalidate in onDraw until running is cleared.
            postInvalidate();
        }else{
            this.running=false;
        }
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }

    private ScrollItem getOneDonationInfo(){
        // New entries take priority over replays, and null leaves the ticker unchanged until
        // something is added.
        if(pendingQueue.size()>0){
            return pendingQueue.pollFirst();
        }else if(recycledQueue.size()>0){
            return recycledQueue.pollFirst();  //如果不够的话，就回收已经展示过的。
        }
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth=w;
        viewHeight=h;
        scrollX=viewWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void addDonation(DonationInfo info){
        // type 1 is a subscription, which is not scrolled
        if(info.getType()!= 1){
            ScrollItem item=new ScrollItem();
            Rect rect=new Rect();
            // getTextBounds measures the text at the size set in initPaints; the item width is the
            // name plus the amount plus a 10 px gap.
            strokePaint.getTextBounds(info.getName(),0,info.getName().length(),rect);
            item.nameWidth=rect.right-rect.left;
            String money = "$"+info.getDisplayAmount();
            strokePaint.getTextBounds(money,0,money.length(),rect);
            int moneyWidth=rect.right-rect.left;
            item.totalWidth=item.nameWidth+moneyWidth+10;
            item.donation=info;
            // This initial gap is overwritten in onDraw when the item becomes visible.
            item.offsetX=40;
            pendingQueue.add(item);
        }
    }

    private static class ScrollItem{
        int offsetX;
        int totalWidth;
        int nameWidth;
        DonationInfo donation;
    }

}
