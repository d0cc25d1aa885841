/*
 * Holds the side values that DualChannelRouter reports, plus a set of conversation modes.
 */
package unnamed

class RouteTypes {
    enum class ChannelSide {
        LEFT,
        RIGHT,
        PHONE,
        NONE,
    }

    enum class ConversationMode {
        CONVS_AUTO,
        CONVS_HAND,
        QUES,
        HIS,
        MEET
    }
}
