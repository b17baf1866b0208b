package com.ixlefen.meeting.data;

/**
 * EventBus events.
 */
public class AppEvents {
    /** The point balance changed. */
    public static class PointEvent {
        public int point;

        public PointEvent(int point) {
            this.point = point;
        }
    }

    /** The video-call notices changed; cleared when they were all read or deleted. */
    public static class NotifyChangedEvent {
        public boolean cleared;

        public NotifyChangedEvent(boolean cleared) {
            this.cleared = cleared;
        }
    }

    /** Open the charge tab. */
    public static class ChargeRequestEvent {
    }

    /** Open the profile drawer. */
    public static class ProfileRequestEvent {
    }

    /** A direct video call was accepted (ends a random match in progress). */
    public static class VideoAcceptEvent {
    }

    /** The random match ended. */
    public static class RandomVideoEndEvent {
    }
}
