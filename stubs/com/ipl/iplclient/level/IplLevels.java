// Stand-in for the IPL client's activity levels (not served by any registry).
package com.ipl.iplclient.level;

public class IplLevels {
    public enum Level {
        LEVEL_1
    }
}
