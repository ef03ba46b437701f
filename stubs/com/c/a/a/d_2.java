// Stand-in for the RTMP library's publish session (the library is not served by any registry):
// a = the full RTMP address, g = the stream path after its last '/'.
package com.c.a.a;

public class d_2 {
    public String a;
    public String g;
}
