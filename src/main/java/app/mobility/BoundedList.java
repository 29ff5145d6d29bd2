package app.mobility;

import java.util.LinkedList;

/**
 * Keeps the last max lines added; toString() joins them as they are.
 */
public final class BoundedList extends LinkedList<String>
{
	private final int max;

	public BoundedList(int max)
	{
		this.max = max;
	}

	@Override
	public boolean add(String line)
	{
		super.add(line);
		// Drops the oldest lines first; with max 0 every add leaves the list empty.
		while (size() > max)
			removeFirst();
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder();
		// No separator is added, so each line must carry its own line end.
		for (String line : this)
			out.append(line);
		return out.toString();
	}
}
