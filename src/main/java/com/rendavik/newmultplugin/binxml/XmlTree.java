/*
 * Builds the element tree with a stack of open nodes: each start tag becomes a child of the node
 * on top and is then pushed, each end tag pops, and the document end must pop the root. The root
 * is a NamespaceNode created up front and filled from the words after the chunk type word that
 * AxmlFile has already read. write walks the tree depth first, emitting a node's start, its
 * children, then its end; computeSize sums each node's start and end sizes.
 */
package com.rendavik.newmultplugin.binxml;

import com.rendavik.newmultplugin.pair.Pair;

import java.io.IOException;
import java.util.Stack;

public class XmlTree implements Chunk {
	private NamespaceNode rootNode;
	private Stack<XmlNode> nodeStack;
	private int size;
	/**
	 * Same value as AxmlFile's tree type: the chunk opens with a namespace start record.
	 */
	private static final int startDocType = 1048832;
	private static final int endDocType = 1048833;
	private static final int startTagType = 1048834;
	private static final int endTagType = 1048835;
	private static final int textType = 1048836;

	public XmlTree() {
		rootNode = new NamespaceNode();
		nodeStack = new Stack<>();
	}

	public void write(AxmlWriter axmlWriter) throws IOException {
		writeNode(rootNode, axmlWriter);
	}

	public int getSize() {
		return size;
	}

	public void computeSize() {
		size = 0;
		computeNodeSize(rootNode);
	}

	private void writeNode(XmlNode node, AxmlWriter axmlWriter)
			throws IOException {
		node.writeStart(axmlWriter);
		if (node.hasChildren()) {
			for (XmlNode child : node.getChildren()) {
				writeNode(child, axmlWriter);
			}
		}
		node.writeEnd(axmlWriter);
	}

	private void computeNodeSize(XmlNode node) {
		// prepare runs first so a node can refresh its sizeInfo before it is summed.
		node.prepare();

		Pair<Integer, Integer> sizeInfo = node.getSizeInfo();
		// Start and end record sizes are both counted, e.g. a start of 36 and an end of 24 add 60.
		size += sizeInfo.first + sizeInfo.second;
		if (node.hasChildren())
			for (XmlNode child : node.getChildren())
				computeNodeSize(child);
	}

	public XmlNode getRoot() {
		return this.rootNode;
	}

	public void read(AxmlReader axmlReader) throws IOException {
		rootNode.checkStartTag(startDocType);

		nodeStack.push(rootNode);
		rootNode.readStart(axmlReader);

		int type = axmlReader.readInt();
		while (true) {
			switch (type) {
			case endDocType:
				// The root sits at the bottom of the stack, so this matches only when every
				// element start has been closed.
				if (rootNode.equals(nodeStack.pop())) {
					rootNode.checkEndTag(type);
					rootNode.readEnd(axmlReader);
					return;
				}
				throw new IOException("doc has invalid end");
			case textType:
				System.out.println("Hello Text");
				// The text record is skipped: its size counts the type word and itself.
				axmlReader.readBytes(axmlReader.readInt() - 8);
				break;
			case startTagType:
				XmlElement element = new XmlElement();
				element.checkStartTag(startTagType);
				// The element attaches to the innermost open node before it is pushed, so later
				// starts nest under it.
				nodeStack.peek().addChild(element);
				nodeStack.push(element);
				element.readStart(axmlReader);
				break;
			case endTagType:
				// The popped node is cast to XmlElement, so an end tag with only the root open
				// throws ClassCastException.
				element = (XmlElement) nodeStack.pop();
				element.checkEndTag(endTagType);
				element.readEnd(axmlReader);
				break;
			}
			type = axmlReader.readInt();
		}
	}
}
