/*
 * Lets NodeList keep each element linked to its previous and next neighbours.
 */
package agenda;

public interface ListNode<E> {
    public void setNext(final E next);

    public void setPrevious(final E previous);

    public E getPrevious();

    public E getNext();
}
