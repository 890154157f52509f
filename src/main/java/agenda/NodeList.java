/*
 * Stores elements in a Vector and also links each element to its neighbours through ListNode, so
 * items can be walked by index or by following next and previous. add, insert and removeAt keep
 * the index order and the links consistent with each other.
 */
package agenda;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class NodeList<E extends ListNode<E>> implements Iterable<E> {
    public final Vector<E> items = new Vector<E>();

    /**
     * The size check keeps last() from throwing on an empty list; the first element gets no
     * previous, and every appended element gets no next.
     */
    public synchronized void add(E item) {
        if (size() > 0) {
            E prevItem = last();
            prevItem.setNext(item);
            item.setPrevious(prevItem);
        } else {
            item.setPrevious(null);
        }
        item.setNext(null);
        items.add(item);
    }

    public synchronized void addAll(Collection<? extends E> items) {
        for (E e : items) {
            add(e);
        }
    }

    public synchronized E first() {
        return items.firstElement();
    }

    public void clear() {
        items.clear();
    }

    public E get(final int i) {
        return items.get(i);
    }

    /**
     * Index 0 links the item before the old first, index size() after the old last, and any other
     * index between items i-1 and i; on an empty list the item gets null neighbours. i must lie
     * within 0..size().
     */
    public synchronized void insert(E item, int i) {
        E next = null;
        E prev = null;
        if (items.size() > 0) {
            if (i == 0) {
                next = first();
                ((ListNode) next).setPrevious(item);
            } else if (i == items.size()) {
                prev = last();
                ((ListNode) prev).setNext(item);
            } else {
                prev = items.get(i - 1);
                next = items.get(i);
                ((ListNode) prev).setNext(item);
                ((ListNode) next).setPrevious(item);
            }
        }
        ((ListNode) item).setPrevious(prev);
        ((ListNode) item).setNext(next);
        items.insertElementAt(item, i);
    }

    public synchronized E last() {
        return items.lastElement();
    }

    /**
     * The removed item's neighbours are linked to each other, or the new end gets a null link;
     * with a single element there is nothing to relink.
     */
    public synchronized E removeAt(int i) {
        if (items.size() > 1) {
            if (i == 0) {
                ((ListNode) items.get(i + 1)).setPrevious(null);
            } else if (i == items.size() - 1) {
                ((ListNode) items.get(i - 1)).setNext(null);
            } else {
                E next = items.get(i + 1);
                E prev = items.get(i - 1);
                ((ListNode) prev).setNext(next);
                ((ListNode) next).setPrevious(prev);
            }
        }
        return items.remove(i);
    }

    public void toArray(E[] array) {
        items.toArray(array);
    }

    @Override
    public synchronized Iterator<E> iterator() {
        return items.iterator();
    }

    synchronized public int size() {
        return items.size();
    }
}
