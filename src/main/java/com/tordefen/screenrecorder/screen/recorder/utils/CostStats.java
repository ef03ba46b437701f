/*
 * Keeps integer cost totals for three platform codes (1, 2 and 4) and, while enabled is true, a
 * per-scene breakdown for each. Every addCost call also adds its cost to each task id opened by
 * startTask and not yet closed by endTask, so a caller can bracket a stretch of work and read what
 * it cost. logCost and dumpCosts write these totals through Logger. All state is static, so it is
 * shared across the whole process and is never reset.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import java.util.HashMap;
import java.util.Map;

public class CostStats {

    /**
     * Each scene-to-cost map is created in addCost only while enabled is true, so it stays null if
     * enabled is never set.
     */
    private static Map<String, Integer> youtubeCosts;
    private static Map<String, Integer> facebookCosts;
    private static Map<String, Integer> twitchCosts;
    private static Map<String, Integer> taskCosts;

    /**
     * These totals grow on every valid addCost call whether or not enabled is set.
     */
    private static int youtubeTotal = 0;
    private static int facebookTotal = 0;
    private static int twitchTotal = 0;

    public static boolean enabled = false;

    /**
     * platform must be exactly 1, 2 or 4; any other value, including a combined one such as 3,
     * throws IllegalArgumentException before any total or task changes. Example: with enabled
     * true, addCost(1, "a", 5) twice leaves platform 1's total at 10 and scene "a" at 10.
     */
    public static void addCost(int platform, String scene, int cost) {
        Map<String, Integer> sceneCosts = null;
        if(platform == 1) {
            if(enabled) {
                if (youtubeCosts == null) {
                    youtubeCosts = new HashMap<>();
                }
                sceneCosts = youtubeCosts;
            }
            youtubeTotal += cost;
        } else if(platform == 2) {
            if(enabled) {
                if (facebookCosts == null) {
                    facebookCosts = new HashMap<>();
                }
                sceneCosts = facebookCosts;
            }
            facebookTotal += cost;
        } else if(platform == 4) {
            if(enabled) {
                if (twitchCosts == null) {
                    twitchCosts = new HashMap<>();
                }
                sceneCosts = twitchCosts;
            }
            twitchTotal += cost;
        } else {
            throw new IllegalArgumentException();
        }

        // sceneCosts is still null when disabled, so only the platform total is updated.
        if (enabled && sceneCosts != null) {
            Integer sceneCost = sceneCosts.get(scene);
            if (sceneCost == null) {
                sceneCosts.put(scene, cost);
            } else {
                sceneCosts.put(scene, sceneCost + cost);
            }
        }

        // Tasks are charged on every valid call, even when enabled is false.
        accumulateTaskCosts(cost);
    }

    /**
     * Bits are tested in the order 1, 2, 4 and only the first match is logged, so platform 3 logs
     * only platform 1's total and 0 logs nothing.
     */
    public static void logCost(int platform) {
        if((platform & 1) == 1) {
            Logger.info("oqtau", "cost:" + youtubeTotal);
        } else if ((platform & 2) == 2) {
            Logger.info("oqtau", "cost:" + facebookTotal);
        } else if ((platform & 4) == 4) {
            Logger.info("oqtau", "cost:" + twitchTotal);
        }
    }

    /**
     * The same first-match bit order applies; scene lines follow HashMap iteration order, and a
     * value with none of the three bits set logs an empty string.
     */
    public static void dumpCosts(int platform) {
        if(!enabled) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if((platform & 1) == 1) {
            sb.append("platform:YouTube \n");
            sb.append("total cost:"+youtubeTotal+"\n");
            if(youtubeCosts !=null) {
                for(String scene : youtubeCosts.keySet()) {
                    sb.append(scene + " cost " + youtubeCosts.get(scene) + "\n");
                }
            }
        } else if ((platform & 2) == 2) {
            sb.append("platform:Facebook \n");
            sb.append("total cost:"+facebookTotal+"\n");
            if(facebookCosts !=null) {
                for(String scene : facebookCosts.keySet()) {
                    sb.append(scene+" cost "+facebookCosts.get(scene)+"\n");
                }
            }
        } else if ((platform & 4) == 4) {
            sb.append("platform:Twitch \n");
            sb.append("total cost:"+twitchTotal+"\n");
            if(twitchCosts!= null) {
                for(String scene : twitchCosts.keySet()) {
                    sb.append(scene+" cost "+twitchCosts.get(scene)+"\n");
                }
            }
        }
        Logger.info("oqtau", sb.toString());
    }

    /**
     * Calling put on a key that already exists does not change the HashMap's structure, so
     * updating values while iterating keySet is allowed.
     */
    private static void accumulateTaskCosts(int cost) {
        if(taskCosts != null) {
            for(String taskId : taskCosts.keySet()) {
                Integer sceneCost = taskCosts.get(taskId);
                if (sceneCost == null) {
                    taskCosts.put(taskId, cost);
                } else {
                    taskCosts.put(taskId, sceneCost + cost);
                }
            }
        }
    }

    /**
     * Starting an id that is already open resets its running cost to 0.
     */
    public static void startTask(String taskId) {
        if(taskCosts == null) {
            taskCosts = new HashMap<>(4);
        }
        taskCosts.put(taskId, 0);
    }

    /**
     * Returns 0 for an id that is unknown or already ended; removing the id stops later costs from
     * counting toward it.
     */
    public static int endTask(String taskId) {
        int costs = 0;
        if(taskCosts != null) {
            Integer cost = taskCosts.remove(taskId);
            costs = cost != null ? cost :0;
        }
        return costs;
    }

    /**
     * These public labels are not read anywhere in this class.
     */
    public static String youtubeLive = "youtube-live";
    public static String facebookLive = "facebook-live";
    public static String twitchLive = "twitch-live";

}
