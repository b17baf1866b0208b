// Stand-in for com.github.florent37.viewanimator.AnimationListener (ViewAnimator library, not served here).
package com.github.florent37.viewanimator;

public interface AnimationListener {
    interface Stop {
        void onStop();
    }
}
