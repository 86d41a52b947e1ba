/*
 * Abstract base that stores the EditableFieldBinding passed by a subclass and exposes it through a
 * getter.
 */
package com.garnotec.wireleanelib.view;

import com.garnotec.wireleanelib.widget.EditableFieldBinding;

public abstract class ListItemEditBase
{
	protected final EditableFieldBinding binding;

	protected ListItemEditBase(EditableFieldBinding binding) {
		this.binding = binding;
	}

	public EditableFieldBinding getBinding()
	{
		return binding;
	}
}
