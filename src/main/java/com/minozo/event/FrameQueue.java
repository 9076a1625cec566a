package com.minozo.event;

import java.util.LinkedList;

/**********************************************************************************
 * A simple linked list that can be used to hold and manage frames. Frames are
 * kept in the order they were added.
 **********************************************************************************/

class FrameQueue
{
	/**
	 * All access to this list goes through its own monitor; add and the get methods wait and
	 * notify on it.
	 */
	LinkedList list = new LinkedList();

	/**
	 * Adds a new frame to the end of the queue.
	 */
	public void add(EventFrame frame)
	{
		synchronized (list) // don't want concurrent mods
		{
			list.add(frame);
			// One waiter is woken because each add supplies exactly one frame.
			list.notify(); // wakeup threads waiting on the get()
		}
	}

	/**
	 * Expires stored frames older than the given duration (in milliseconds).
	 * Returns the sequence number of the last frame remaining in the list, or
	 * -1 if the list is empty.
	 */
	long expire(long millis)
	{
		// For example, with millis 5000 at time 100000, frames stamped before 95000 are removed.
		long limit = System.currentTimeMillis() - millis; // lowest time

		synchronized (list)
		{
			for (int i = 0; i < list.size(); i++)
			{
				EventFrame frame = (EventFrame) list.get(i);

				if (frame.timestamp < limit) // clean up garbage
				{
					list.remove(i);
					i--; // the next frame has moved into this slot
				}
			}

			if (list.size() > 0)
				return ((EventFrame) list.getLast()).sequence;
		}

		return -1;
	}

	/**
	 * Returns the length of the queue in frames.
	 */

	public int size()
	{
		return list.size();
	}

	/**
	 * Returns the enclosed frame, removing it from the queue.
	 */
	public EventFrame get() throws InterruptedException
	{
		synchronized (list)
		{
			// check again in case we were notified while others were waiting
			// and other threads were faster than us
			while (list.size() == 0)
				list.wait();

			return (EventFrame) list.removeFirst();
		}
	}

	public EventFrame get(long millis) throws InterruptedException
	{

		synchronized (list)
		{
			// A single timed wait: this returns null when the wait ends with the list still empty,
			// even before millis has passed.
			if (list.size() == 0)
				list.wait(millis);

			if (list.size() == 0) // still?
				return null;

			return (EventFrame) list.removeFirst();
		}
	}

	/**
	 * Never blocks; returns null when the queue is empty.
	 */
	public EventFrame next()
	{
		synchronized (list)
		{
			if (list.size() == 0)
				return null;

			return (EventFrame) list.removeFirst();
		}
	}

	/**
	 * Returns the specified frame, if it exists.
	 */
	EventFrame getFrame(long sequence)
	{
		synchronized (list)
		{
			for (int i = 0; i < list.size(); i++)
			{
				EventFrame frame = (EventFrame) list.get(i);

				// A linear search that returns the first frame with that sequence and leaves it in
				// the queue.
				if (frame.sequence == sequence)
				{
					return frame;
				}
			}
		}

		return null;
	}
}
// EOF
