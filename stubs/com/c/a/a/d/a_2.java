// Stand-in for the RTMP library's statistics callback (the library is not served by any registry).
package com.c.a.a.d;

public interface a_2 {
    void a(String category, String action, String label);
}
