/*
 * Builds the card list for the local videos screen on a background thread and hands it to the
 * callback on the UI thread. Recorded videos are loaded first, and the list from LocalVideoLoader2
 * is then placed ahead of them. The feed, cloud video and cloud image cards are then merged in by
 * their location field. Each cloud loader may return null, which just adds nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class CardInfoManager {
    public interface CardListCallback {
        void onCardsLoaded(ArrayList<CardItem> cards);
    }

    /**
     * The callback runs once, after every loader has finished; a null callback still does all the
     * loading but the result is dropped.
     */
    public static void loadCardList(final Context context, final CardListCallback callback) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                Logger.info("CardInfoManager", "start get video list");
                final ArrayList<CardItem> inputList = new ArrayList<>();
                ArrayList<CardItem> videoList = new LocalVideoLoader().loadLocalVideos(context);
                Logger.info("CardInfoManager", "get local video list success size:" + videoList.size());
                inputList.addAll(videoList);
                videoList = new LocalVideoLoader2().listVideos(context);
                Logger.info("CardInfoManager", "get repair video list success size:" + videoList.size());
                // Inserting at index 0 keeps this list's own order and places it as one block
                // before the recorded videos: recorded [A, B] plus this list [R] gives [R, A, B].
                inputList.addAll(0, videoList);
                // Cloud cards with location 0 go to the top of the list, all others are appended
                ArrayList<CardItem> feedList = new FeedEntranceCard().loadEntranceCard(context);
                Logger.info("CardInfoManager", "get feed card success =" + (feedList != null));
                if (feedList != null) {
                    Iterator<CardItem> feedIterator = feedList.iterator();
                    while (feedIterator.hasNext()) {
                        CardItem card = feedIterator.next();
                        // The cast holds because FeedEntranceCard only builds cards whose data is
                        // a FeedCardData.
                        int location = ((FeedEntranceCard.FeedCardData) card.getData()).location;
                        if (location == 0) {
                            // Each location-0 card goes in at index 0, so later ones end up above
                            // earlier ones; since image cards are merged last, a location-0 image
                            // card ends up above location-0 video and feed cards.
                            inputList.add(0, card);
                        } else if (location == 1) {
                            // Location 1 and every other value take the same path: the card is
                            // appended at the end in load order.
                            inputList.add(inputList.size(), card);
                        } else {
                            inputList.add(inputList.size(), card);
                        }
                    }
                }
                ArrayList<CardItem> videoCardList = new CloudVideoCard().loadVideoCards(context);
                Logger.info("CardInfoManager", "get video card success =" + (videoCardList != null));
                if (videoCardList != null) {
                    Iterator<CardItem> videoCardIterator = videoCardList.iterator();
                    while (videoCardIterator.hasNext()) {
                        CardItem videoCard = videoCardIterator.next();
                        int videoLocation = ((CloudVideoCard.VideoCardData) videoCard.getData()).location;
                        if (videoLocation == 0) {
                            inputList.add(0, videoCard);
                        } else if (videoLocation == 1) {
                            inputList.add(inputList.size(), videoCard);
                        } else {
                            inputList.add(inputList.size(), videoCard);
                        }
                    }
                }
                ArrayList<CardItem> imageCardList = new CloudImageCard().loadImageCards(context);
                Logger.info("CardInfoManager", "get image card success =" + (imageCardList != null));
                if (imageCardList != null) {
                    Iterator<CardItem> imageCardIterator = imageCardList.iterator();
                    while (imageCardIterator.hasNext()) {
                        CardItem imageCard = imageCardIterator.next();
                        int imageLocation = ((CloudImageCard.ImageCardData) imageCard.getData()).location;
                        if (imageLocation == 0) {
                            inputList.add(0, imageCard);
                        } else if (imageLocation == 1) {
                            inputList.add(inputList.size(), imageCard);
                        } else {
                            inputList.add(inputList.size(), imageCard);
                        }
                    }
                }
                if (callback != null) {
                    // Posting to the UI thread lets the callback touch views; inputList is not
                    // modified after this point, so the callback receives the finished list.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCardsLoaded(inputList);
                        }
                    });
                }
            }
        });
    }
}
