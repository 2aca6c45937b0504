/*
 * Holds one element of Android's binary XML as raw ints and writes them back as read, except for
 * attributes changed through setAttributeValue. Reading comes in two steps: readStart for the
 * start record and readEnd for the end record, with the superclass reading its part before each.
 * Writing follows the same pattern, each write putting its own type word ahead of the superclass
 * part. prepare must run before writing so sizeInfo holds both record sizes. Attributes are
 * matched by the pool index of their name, the second of their five ints.
 */
package com.rendavik.newmultplugin.binxml;

import java.io.IOException;

/**
 * Element start/end node. The start record holds the name and the attributes, five ints each:
 * namespace, name, raw value, typed-value header and data. Every word read is written back.
 */
public class XmlElement extends XmlNode {
	/**
	 * These are the type words written first in each record and checked by checkStartTag and
	 * checkEndTag.
	 */
	private final int startType = 1048834;
	private final int endType = 1048835;
	// The typed-value header of a string: size 8, data type 0x03.
	private final int stringValueHeader = 0x03000008;

	private int commentIndex;
	private int namespaceIndex;
	private int nameIndex;
	private int attributeStart;
	private int attributeSize;
	private int idIndex;
	private int classIndex;
	private int styleIndex;
	private int[][] attributes;
	private int endCommentIndex;
	private int endNamespaceIndex;
	private int endNameIndex;

	public void checkStartTag(int tagType) throws IOException {
		verifyValue(startType, tagType);
	}

	public void checkEndTag(int tagType) throws IOException {
		verifyValue(endType, tagType);
	}

	public int getNameIndex() {
		return this.nameIndex;
	}

	/**
	 * The data of the attribute with this name index, or -1 when the element has none.
	 */
	public int getAttributeValue(int attributeNameIndex) {
		// Returns the typed data word, index 4, of the first attribute with that name.
		for (int[] attribute : this.attributes) {
			if (attribute[1] == attributeNameIndex)
				return attribute[4];
		}
		return -1;
	}

	/**
	 * Makes the attribute with this name index a string at valueIndex in the pool. An element
	 * without that attribute is left as it is.
	 */
	public void setAttributeValue(int attributeNameIndex, int valueIndex) {
		// Unlike the getter, this changes every attribute with the name. Raw value and data both
		// point at the new string, and the header makes its type a string whatever it was before.
		for (int[] attribute : this.attributes) {
			if (attribute[1] == attributeNameIndex) {
				attribute[2] = valueIndex;
				attribute[3] = stringValueHeader;
				attribute[4] = valueIndex;
			}
		}
	}

	@Override
	public void readStart(AxmlReader axmlReader) {
		super.readStart(axmlReader);
		this.commentIndex = axmlReader.readInt();
		this.namespaceIndex = axmlReader.readInt();
		this.nameIndex = axmlReader.readInt();
		// These six fields are 16-bit. attributeStart and attributeSize are byte counts that
		// prepare uses to size the record.
		this.attributeStart = axmlReader.readShort();
		this.attributeSize = axmlReader.readShort();
		int attributeCount = axmlReader.readShort();
		this.idIndex = axmlReader.readShort();
		this.classIndex = axmlReader.readShort();
		this.styleIndex = axmlReader.readShort();
		// The attributes are read straight after the style index, as five ints each. This matches
		// the record only when attributeStart is 20 and attributeSize is 20.
		this.attributes = new int[attributeCount][];
		for (int i = 0; i < attributeCount; ++i)
			this.attributes[i] = axmlReader.readIntArray(5);
	}

	@Override
	public void readEnd(AxmlReader axmlReader) throws IOException {
		super.readEnd(axmlReader);
		this.endCommentIndex = axmlReader.readInt();
		this.endNamespaceIndex = axmlReader.readInt();
		this.endNameIndex = axmlReader.readInt();
	}

	/**
	 * Start record: 16-byte header, then attributeStart bytes before the attributes. End record:
	 * 24 bytes.
	 */
	@Override
	public void prepare() {
		// For example, attributeStart 20 with two attributes of size 20 gives 16 + 20 + 40 = 76
		// bytes.
		this.sizeInfo.first = 16 + this.attributeStart + this.attributes.length * this.attributeSize;
		this.sizeInfo.second = 24;
	}

	@Override
	public void writeStart(AxmlWriter axmlWriter) throws IOException {
		// The type word goes first, then the superclass part, then the fields in the order
		// readStart read them, so an unchanged element writes the bytes it was read from.
		axmlWriter.writeInt(startType);
		super.writeStart(axmlWriter);
		axmlWriter.writeInt(this.commentIndex);
		axmlWriter.writeInt(this.namespaceIndex);
		axmlWriter.writeInt(this.nameIndex);
		axmlWriter.writeShort((short) this.attributeStart);
		axmlWriter.writeShort((short) this.attributeSize);
		// The count is the array's length, the same length prepare used, so the size and the count
		// agree.
		axmlWriter.writeShort((short) this.attributes.length);
		axmlWriter.writeShort((short) this.idIndex);
		axmlWriter.writeShort((short) this.classIndex);
		axmlWriter.writeShort((short) this.styleIndex);
		for (int[] attribute : this.attributes)
			for (int word : attribute)
				axmlWriter.writeInt(word);
	}

	@Override
	public void writeEnd(AxmlWriter axmlWriter) throws IOException {
		axmlWriter.writeInt(endType);
		super.writeEnd(axmlWriter);
		axmlWriter.writeInt(this.endCommentIndex);
		axmlWriter.writeInt(this.endNamespaceIndex);
		axmlWriter.writeInt(this.endNameIndex);
	}
}
