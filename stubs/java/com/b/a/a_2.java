// Stand-in for an unidentified in-app-purchase SDK that the code names only by its obfuscated names
// (com.b.a.a_2.a_3, MainActivity's purchase listener); no such SDK is served here. The listener has no
// methods: nothing here ever reports a purchase, so the app stays unpaid.
package com.b.a;

public class a_2 {
    public interface a_3 {
    }
}
