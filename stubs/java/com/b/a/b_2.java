// Stand-in for an unidentified in-app-purchase SDK that the code names only by its obfuscated names
// (com.b.a.b_2.a_2, MainActivity's receipt-verification listener: a(int errorCode), a(String message)); no
// such SDK is served here, so no receipt is ever verified and the app stays unpaid.
package com.b.a;

public class b_2 {
    public interface a_2 {
        void a(int errorCode);

        void a(String message);
    }
}
