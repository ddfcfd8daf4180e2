package com.dalmetia.ricedonate.message.pullmsg;

/**
 * Posted on the bus when the unread counts of the message modules have been fetched again, so
 * pages showing red dots redraw them.
 */
public class PullMessageEvent {
}
