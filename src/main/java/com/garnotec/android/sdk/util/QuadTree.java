package com.garnotec.android.sdk.util;

import com.garnotec.android.sdk.math.Point;
import com.garnotec.android.sdk.math.Rectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * The QuadTree allows us to subdivide the world and lookup quickly for points in a certain area.
 */
public final class QuadTree<T extends Point>
{
	public interface QueryListener<T extends Point>
	{
		void onPointFound(T point);
	}
	
	private final Node<T> root;
	private final int pointCount;

	private QuadTree(Node<T> root, int pointCount)
	{
		this.root = root;
		this.pointCount = pointCount;
	}

	static public <PT extends Point> QuadTree<PT> build(final List<PT> points, final Rectangle boundary)
	{
		// Each node holds at most 16 points before it splits.
		final Node<PT> root = new Node<>(boundary, 16);

		for (PT point : points)
		{
			root.insert(point);
		}

		// The count is the input list size, including any points outside boundary that insert
		// dropped.
		return new QuadTree<>(root, points.size());
	}

	public void query(final Rectangle region, QueryListener<T> listener)
	{
		root.query(region, listener);
	}

	public int getPointCount()
	{
		return pointCount;
	}

	public boolean isEmpty()
	{
		return getPointCount() <= 0;
	}

	static private final class Node<T extends Point>
	{
		private final Rectangle box;
		private final int capacity;

		private Node<T> northWest = null;
		private Node<T> northEast = null;
		private Node<T> southWest = null;
		private Node<T> southEast = null;

		private final ArrayList<T> points;

		private Node(final Rectangle box, final int capacity)
		{
			this.box = box;
			this.capacity = capacity;
			this.points = new ArrayList<>();
		}

		/**
		 * All four children are created together, so a null northWest alone marks a leaf.
		 */
		private void subdivide()
		{
			// Cache that value, we'll need it.
			final Point c = this.box.center();
			this.northWest = new Node<>(new Rectangle(this.box.b, c), this.capacity);
			this.northEast = new Node<>(new Rectangle(new Point(c.x, this.box.b.y), new Point(this.box.d.x, c.y)), this.capacity);
			this.southWest = new Node<>(new Rectangle(new Point(this.box.b.x, c.y), new Point(c.x, this.box.d.y)), this.capacity);
			this.southEast = new Node<>(new Rectangle(c, this.box.d), this.capacity);
		}

		private boolean insert(T point)
		{
			// Discard points outside this area.
			if (!this.box.contains(point))
			{
				return false;
			}

			// This node still has capacity, store this point.
			if (this.points.size() < this.capacity)
			{
				// A point stays in the first node with room; a full node keeps its points and
				// passes only later ones down.
				this.points.add(point);
				return true;
			}

			// Ok, the node is full, we need to subdivide. Then delegate the insertion.
			if (this.northWest == null)
			{
				this.subdivide();
			}

			// Children are tried in this order, so a point fitting more than one child box is
			// stored once, in the first that accepts it.
			if (this.northWest.insert(point))
			{
				return true;
			}
			else if (this.northEast.insert(point))
			{
				return true;
			}
			else if (this.southWest.insert(point))
			{
				return true;
			}
			else if (this.southEast.insert(point))
			{
				return true;
			}

			// Reached only when no child box contains the point.
			return false;
		}

		private void query(final Rectangle region, QueryListener<T> listener)
		{
			// Nothing to do in this branch.
			if (!this.box.intersects(region))
			{
				return;
			}
			
			// Report all points of this node that are inside the region.
			for (final T p : this.points)
			{
				// Each inserted point lives in exactly one node, so a query reports it at most
				// once.
				if (region.contains(p))
				{
					listener.onPointFound(p);
				}
			}

			// A leaf node has no children to delegate to.
			if (this.northWest == null)
			{
				return;
			}

			// Inner nodes hold points of their own as well as children, so both are searched.
			this.northWest.query(region, listener);
			this.northEast.query(region, listener);
			this.southWest.query(region, listener);
			this.southEast.query(region, listener);
		}
	}

}
