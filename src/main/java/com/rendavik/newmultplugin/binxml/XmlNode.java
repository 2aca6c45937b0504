package com.rendavik.newmultplugin.binxml;

import com.rendavik.newmultplugin.pair.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for tree nodes. Start and end records each hold two ints after the type word, kept as first
 * (start) and second (end) in lineInfo and sizeInfo.
 */
public abstract class XmlNode implements NodeMarker {
	public Pair<Integer, Integer> lineInfo = new Pair();

	public Pair<Integer, Integer> sizeInfo = new Pair();
	private List<XmlNode> children;

	public XmlNode() {
		// sizeInfo starts at zero, while lineInfo stays unset until read.
		this.sizeInfo.first = Integer.valueOf(0);
		this.sizeInfo.second = Integer.valueOf(0);
	}

	public void verifyValue(int expectType, int type) throws IOException {
		if (type != expectType)
			throw new IOException("Can't read current node");
	}

	public void readStart(AxmlReader reader) {
		this.lineInfo.first = Integer.valueOf(reader.readInt());
		this.sizeInfo.first = Integer.valueOf(reader.readInt());
	}

	public boolean hasChildren() {
		return (this.children != null) && (!this.children.isEmpty());
	}

	public void readEnd(AxmlReader reader) throws IOException {
		this.lineInfo.second = Integer.valueOf(reader.readInt());
		this.sizeInfo.second = Integer.valueOf(reader.readInt());
	}

	public void writeEnd(AxmlWriter writer) throws IOException {
		writer.writeInt(((Integer) this.lineInfo.second).intValue());
		writer.writeInt(((Integer) this.sizeInfo.second).intValue());
	}

	public void writeStart(AxmlWriter writer) throws IOException {
		writer.writeInt(((Integer) this.lineInfo.first).intValue());
		writer.writeInt(((Integer) this.sizeInfo.first).intValue());
	}

	public abstract void prepare();

	public Pair<Integer, Integer> getLineInfo() {
		return this.lineInfo;
	}

	/**
	 * Returns null when no child was ever added, so check hasChildren first.
	 */
	public List<XmlNode> getChildren() {
		return this.children;
	}

	public void addChild(XmlNode node) {
		// The list is created even when node is null, so an empty list is possible.
		if (this.children == null) {
			this.children = new ArrayList();
		}
		if (node != null)
			this.children.add(node);
	}
}
