/*
 * Event payloads posted on EventBus; SearchFragment receives KeywordEvent on the main thread,
 * stores the keyword and reloads its result list when its page is visible.
 */
package com.dalmetia.ricedonate.main.page.search;

import java.util.ArrayList;

public class SearchEvents {
    /**
     * search keyword changed event
     */
    public static class KeywordEvent {
        String keyword;

        public KeywordEvent(String keyword) {
            this.keyword = keyword;
        }
    }

    public static class StringListEvent {
        ArrayList<String> items;

        public StringListEvent(ArrayList<String> items) {
            this.items = items;
        }
    }

    public static class PlainEvent {
    }
}
