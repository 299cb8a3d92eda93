package com.pridalor.slipstream.utils.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node holding one value, its parent (null at the root) and its children.
 */
public class TreeNode<T>
{
	public T data;
	public TreeNode<T> parent;
	public List<TreeNode<T>> children = new ArrayList<>();
	
	public TreeNode(final T data)
	{
		this.data = data;
	}
	
	/**
	 * Adds a child holding the given value and makes this node its parent.
	 * 
	 * @return The new child.
	 */
	public TreeNode<T> addChild(final T data)
	{
		TreeNode<T> child = new TreeNode<>(data);
		// Only addChild links a child back to its parent; adding to children directly leaves
		// parent null.
		child.parent = this;
		children.add(child);
		return child;
	}
}
