/*
 * Computes vertical positions for a stack of items while one of them is dragged. selectAt picks
 * the item under the touch point and records its start top, relayout moves it by the drag distance
 * and slides its neighbours aside, and notifyListener reports the old and new index and then packs
 * all items back together. selectAt must run before the other two, since they read the selection
 * it stores.
 */
package app.time;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ItemStackLayout {
    public final ArrayList<Item> items;
    public final PositionListener listener;
    public final Comparator<Item> comparator = new Comparator() {
        @Override
        public final int compare(Object obj, Object obj2) {
            return ItemStackLayout.compareByTop((ItemStackLayout.Item) obj, (ItemStackLayout.Item) obj2);
        }
    };
    public int contentHeight;
    public int dragOrigin;
    public int selectedIndex;
    public Item selectedItem;
    public int selectedTop;

    public interface PositionListener {
        void onPositionChanged(int fromIndex, int toIndex);
    }

    public static class Item {
        public int height;
        public int top;
        public View view;

        public Item(int top, int height, View view) {
            this.top = top;
            this.height = height;
            this.view = view;
        }

        public Item(int top, int height) {
            this.top = top;
            this.height = height;
        }

        @Override
        public String toString() {
            return "top=" + this.top + ", height=" + this.height;
        }
    }

    public ItemStackLayout(ArrayList<Item> items, PositionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public static int compareByTop(Item left, Item right) {
        return compareTops(left, right);
    }

    public static int compareTops(Item left, Item right) {
        return left.top - right.top;
    }

    // Lays the items out one after another in order of their current top.
    public final void resetPositions() {
        // Sorting a shallow copy leaves the list order alone while the shared Item objects get new
        // tops; heights 30 and 20 in top order end at tops 0 and 30.
        ArrayList<Item> sorted = (ArrayList) this.items.clone();
        Collections.sort(sorted, this.comparator);
        int top = 0;
        for (Item item : sorted) {
            item.top = top;
            top += item.height;
        }
    }

    // Finds the item under the start point and remembers where it was.
    public void selectAt(int x, int startTop, int contentHeight) {
        this.dragOrigin = x;
        this.contentHeight = contentHeight;
        // Converts the touch coordinate into content space; if no item covers it, selectedIndex
        // keeps its earlier value.
        int pos = x - startTop;
        int i = 0;
        while (true) {
            if (i >= this.items.size()) {
                break;
            }
            Item item = this.items.get(i);
            if (pos < item.top || pos >= item.top + item.height) {
                i++;
            } else {
                this.selectedIndex = i;
                break;
            }
        }
        Item selected = this.items.get(this.selectedIndex);
        this.selectedItem = selected;
        this.selectedTop = selected.top;
    }

    // Moves the selected item by the drag offset and shifts the other items around it.
    public void relayout(int pos) {
        // Start top plus drag delta, clamped to the content: selectedTop 40, dragOrigin 100 and
        // pos 130 give 70, and with contentHeight 200 and height 50 the top stops at 150.
        int relHeight = (this.selectedTop + pos) - this.dragOrigin;
        if (relHeight < 0) {
            relHeight = 0;
        } else {
            Item item = this.selectedItem;
            int height = item.height;
            int maxHeight = this.contentHeight;
            if (relHeight + height > maxHeight) {
                relHeight = maxHeight - height;
            }
        }
        this.selectedItem.top = relHeight;
        int top = 0;
        for (int index = 0; index < this.items.size(); index++) {
            Item current = this.items.get(index);
            if (index == this.selectedIndex) {
                top += current.height;
            } else {
                Item sel = this.selectedItem;
                boolean fitsAbove = (top + current.height <= sel.top) & (top + current.height <= this.selectedTop);
                Item selectedItem = this.selectedItem;
                boolean intersects = fitsAbove ^ !((top < sel.top + selectedItem.height) | (top < this.selectedTop + selectedItem.height));
                // True when this item's slot lies wholly above both the dragged and the original
                // position, or wholly below both, so the item keeps its slot.
                if (intersects) {
                    current.top = top;
                } else if (this.selectedIndex < index) {
                    float invAreaPct = 1.0f - Math.min(1.0f, ((this.selectedItem.top - (top - this.selectedItem.height)) * 1.0f) / current.height);
                    Item selected = this.selectedItem;
                    current.top = (top - selected.height) + Math.round(selected.height * invAreaPct);
                } else {
                    // Earlier items move down fully once the dragged top reaches their slot, else
                    // partly: height 50, item 40, slot 0, dragged top 20 give round(50 × 0.4 × 50
                    // / 40) = 25.
                    int selTop = this.selectedItem.top;
                    if (selTop <= top) {
                        current.top = top + this.selectedItem.height;
                    } else {
                        float areaPct = (1.0f * (current.height - (selTop - top))) / this.selectedItem.height;
                        current.top = top + Math.round(this.selectedItem.height * areaPct * this.selectedItem.height / current.height);
                    }
                }
                top += current.height;
            }
        }
    }

    public void notifyListener() {
        // Without a listener the items keep their dragged tops.
        if (this.listener == null) {
            return;
        }
        int toIndex = 0;
        for (Item item : this.items) {
            // Counts tops above the dragged top before resetPositions repacks them; the selected
            // item never counts itself.
            if (item.top < this.selectedItem.top) {
                toIndex++;
            }
        }
        resetPositions();
        this.listener.onPositionChanged(this.selectedIndex, toIndex);
    }
}
