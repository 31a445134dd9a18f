package com.apptimize;

import java.util.List;

/** An element of a list parameter: its chained items. */
class ListElement {
    final Content content;

    ListElement(List<ChainedItem> items) {
        this.content = new Content(items);
    }

    static final class Content {
        final List<ChainedItem> items;

        Content(List<ChainedItem> items) {
            this.items = items;
        }
    }
}
