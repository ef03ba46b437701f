/*
 * Reply to a game search, holding a list of games that are compared by id.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

import android.text.TextUtils;

import java.util.List;

public class SearchGamesResponse extends ApiResponse {

    public List<Game> games;

    public static class Game extends BaseResult{
        public String gameId;
        public String gameName;

        public Game() {

        }

        public Game(String gameId, String gameName) {
            this.gameId = gameId;
            this.gameName = gameName;
        }

        public static boolean isSameGame(Game g1, Game g2) {
            // Two nulls or the same object match; otherwise both must be non-null with equal ids.
            // So games with different names but the same id match, and two null ids also match.
            return g1 == g2 || g1 != null && g2 != null
                    && TextUtils.equals(g1.gameId, g2.gameId);
        }
    }
}
