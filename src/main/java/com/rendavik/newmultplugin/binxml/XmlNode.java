package com.rendavik.newmultplugin.binxml;

import com.rendavik.newmultplugin.pair.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for tree nodes. Start and end records each hold two ints after the type word, the record's
 * size and its line number, kept as first (start) and second (end) in sizeInfo and lineInfo.
 */
public abstract class XmlNode implements NodeMarker {
	public Pair<Integer, Integer> sizeInfo = new Pair<>();

	public Pair<Integer, Integer> lineInfo = new Pair<>();
	private List<XmlNode> children;

	public XmlNode() {
		// lineInfo starts at zero, while sizeInfo stays unset until read.
		this.lineInfo.first = 0;
		this.lineInfo.second = 0;
	}

	public void verifyValue(int expectType, int type) throws IOException {
		if (type != expectType)
			throw new IOException("Can't read current node");
	}

	public void readStart(AxmlReader reader) {
		this.sizeInfo.first = reader.readInt();
		this.lineInfo.first = reader.readInt();
	}

	public boolean hasChildren() {
		return (this.children != null) && (!this.children.isEmpty());
	}

	public void readEnd(AxmlReader reader) throws IOException {
		this.sizeInfo.second = reader.readInt();
		this.lineInfo.second = reader.readInt();
	}

	public void writeEnd(AxmlWriter writer) throws IOException {
		writer.writeInt(this.sizeInfo.second);
		writer.writeInt(this.lineInfo.second);
	}

	public void writeStart(AxmlWriter writer) throws IOException {
		writer.writeInt(this.sizeInfo.first);
		writer.writeInt(this.lineInfo.first);
	}

	public abstract void prepare();

	public Pair<Integer, Integer> getSizeInfo() {
		return this.sizeInfo;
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
			this.children = new ArrayList<>();
		}
		if (node != null)
			this.children.add(node);
	}
}
