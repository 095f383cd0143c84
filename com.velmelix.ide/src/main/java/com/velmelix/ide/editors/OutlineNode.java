/*
 * A node of the outline tree, built either as a section heading that owns child nodes or as a leaf
 * for one declaration carrying an icon by declaration kind and the declaration's source range. It
 * acts as its own IWorkbenchAdapter, so tree viewers read label, image, children and parent from
 * the node itself.
 */
package com.velmelix.ide.editors;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

import sampl.ast.ConstraintDecl;
import sampl.ast.Decl;
import sampl.ast.ObjectiveDecl;
import sampl.ast.ParameterDecl;
import sampl.ast.SetDecl;
import sampl.ast.VariableDecl;

class OutlineNode implements IWorkbenchAdapter, IAdaptable {

	private String label;
	private ImageDescriptor image;

	private static final OutlineNode[] NO_NODES = new OutlineNode[0];
	private OutlineNode[] children;

	private OutlineNode parent;
	private int offset;
	private int length;
	
	/**
	 * Copies the list into an array and makes this node the parent of each child, so the list can
	 * be reused by the caller.
	 */
	OutlineNode(Section section, List<OutlineNode> children) {
		label = section.toString();
		image = section.image;
		this.children =  new OutlineNode[children.size()];
		children.toArray(this.children);
		for (OutlineNode child : children)
			child.parent = this;
	}
	
	OutlineNode(Decl d) {
		label = d.getName();
		children = NO_NODES;
		// A declaration of any other kind leaves image null.
		if (d instanceof ParameterDecl)
			image = Images.PARAMETER;
		else if (d instanceof SetDecl)
			image = Images.SET;
		else if (d instanceof VariableDecl)
			image = Images.VARIABLE;
		else if (d instanceof ConstraintDecl)
			image = Images.POLYGON;
		else if (d instanceof ObjectiveDecl)
			image = Images.FUNCTION;
		offset = d.getStart();
		length = d.getEnd() - d.getStart();
		// The range length is kept non-negative: start 10 and end 4 give length 6.
		if (length < 0)
			length = d.getStart() - d.getEnd();
	}

	/**
	 * Adapts only to IWorkbenchAdapter; any other adapter request yields null.
	 */
	public Object getAdapter(Class adapter) {
		return adapter == IWorkbenchAdapter.class ? this : null;
	}
	
	/**
	 * The argument is ignored, because each node answers for itself.
	 */
	public Object[] getChildren(Object o) {
		return children;
	}
	
	public ImageDescriptor getImageDescriptor(Object object) {
		return image;
	}
	
	public String getLabel(Object o) {
		return label;
	}
	
	public Object getParent(Object o) {
		return parent;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int getLength() {
		return length;
	}
}
