/*
 * Circular FIFO over a Vector kept at capacity slots: head is the front item's slot, tail the next
 * add slot, and get and set count from head modulo capacity. add and addFront double capacity when
 * full; poll resets both indices to 0 when it removes the last item.
 */
package unnamed;

import java.util.Vector;

public final class RingBuffer
{
	int tail;
	int head;
	Vector elements;
	int capacity;
	public int size;

	public RingBuffer(int capacity)
	{
		this.capacity = capacity;
		elements = new Vector();
		elements.setSize(capacity);
		size = 0;
		tail = 0;
		head = 0;
	}

	/**
	 * add and addFront call it only when full, so head equals tail and size is the old capacity;
	 * the run from tail to the old end moves up by size. Example: capacity 4, head = tail = 2
	 * holding c, d, a, b gives a, b at 6, 7, head 6, tail 2.
	 */
	void grow()
	{
		capacity <<= 1;
		elements.setSize(capacity);
		if (tail != 0)
		{
			for (int index = tail; index < size; index++)
			{
				elements.setElementAt(elements.elementAt(index), index + size);
				elements.setElementAt(null, index);
			}
			head = tail + size;
		}
		else 
			tail = size;
	}

	public final void add(Object item)
	{
		if (size == capacity)
			grow();
		elements.setElementAt(item, tail);
		tail = (tail + 1) % capacity;
		size++;
	}

	public final void addFront(Object item)
	{
		if (size == capacity)
			grow();
		head = (head + capacity - 1) % capacity;
		elements.setElementAt(item, head);
		size++;
	}

	public final void clear()
	{
		elements.removeAllElements();
		elements.setSize(capacity);
		size = 0;
		tail = 0;
		head = 0;
	}

	public final Object poll()
	{
		if (size == 0)
			return null;
		Object item = elements.elementAt(head);
		elements.setElementAt(null, head);
		if (size == 1)
		{
			tail = 0;
			head = 0;
		}
		else
			head = (head + 1) % capacity;
		size--;
		return item;
	}

	public final Object get(int index)
	{
		return elements.elementAt((head + index) % capacity);
	}

	public final void set(int index, Object item)
	{
		elements.setElementAt(item, (head + index) % capacity);
	}
	
	/**
	 * Matches the first equal slot, not logical order; a head match advances head, a match below
	 * tail shifts later items down, any other shifts head-side items up.
	 */
	public final boolean removeElement(Object item)
	{
		int indexOf;
		if ((indexOf = elements.indexOf(item)) < 0 || size == 0)
			return false;
		else 
		{
			if (head == indexOf)
			{
				elements.setElementAt(null, head);
				if (size == 1)
				{
					tail = 0;
					head = 0;
				}
				else 
					head = (head + 1) % capacity;
			}
			else if (indexOf < tail)
			{
				for (int i = indexOf; i < tail; i++)
					elements.setElementAt(elements.elementAt(i + 1), i);
				tail--;
				elements.setElementAt(null, tail);
			}
			else 
			{
				for (int i = indexOf - 1; i >= head; i--)
					elements.setElementAt(elements.elementAt(i), i + 1);
				elements.setElementAt(null, head);
				head++;
			}
			size--;
			return true;
		}
	}
}
