// Stand-in for the IPL client's install information (not served by any registry): deep link and
// the count of earlier reports.
package com.ipl.iplclient.c;

public class b_2 {
    private final String deepLink;
    private final int reportCount;

    public b_2(String deepLink, int reportCount) {
        this.deepLink = deepLink;
        this.reportCount = reportCount;
    }

    public String e() {
        return deepLink;
    }

    public int f() {
        return reportCount;
    }
}
