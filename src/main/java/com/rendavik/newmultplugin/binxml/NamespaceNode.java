/*
 * Namespace start and end records, each written as type word, size and line ints, a -1 word, then
 * prefix and URI string indexes. readStart and readEnd expect the caller to have consumed the type
 * word already; readEnd fails unless the end record repeats the prefix and URI indexes from the
 * start.
 */
package com.rendavik.newmultplugin.binxml;

import java.io.IOException;

public class NamespaceNode extends XmlNode {
	private int prefixIndex;
	private int uriIndex;
	private final int startType = 1048832;
	private final int endType = 1048833;

	public void checkEndTag(int tagType) throws IOException {
		verifyValue(endType, tagType);
	}

	public void checkStartTag(int tagType) throws IOException {
		verifyValue(startType, tagType);
	}

	@Override
	public void readEnd(AxmlReader axmlReader) throws IOException {
		super.readEnd(axmlReader);

		// This word is discarded; only prefix and URI are compared.
		axmlReader.readInt();
		int prefixIndex = axmlReader.readInt();
		int uriIndex = axmlReader.readInt();
		if ((prefixIndex != this.prefixIndex) || (uriIndex != this.uriIndex))
			throw new IOException("Invalid end element");
	}

	@Override
	public void readStart(AxmlReader axmlReader) {
		super.readStart(axmlReader);
		axmlReader.readInt();
		this.prefixIndex = axmlReader.readInt();
		this.uriIndex = axmlReader.readInt();
	}

	/**
	 * Does nothing, so computeSize uses the sizes as read.
	 */
	@Override
	public void prepare() {
	}

	@Override
	public void writeStart(AxmlWriter axmlWriter) throws IOException {
		axmlWriter.writeInt(startType);
		super.writeStart(axmlWriter);
		// -1 is written in the word that readStart discards.
		axmlWriter.writeInt(-1);
		axmlWriter.writeInt(this.prefixIndex);
		axmlWriter.writeInt(this.uriIndex);
	}

	@Override
	public void writeEnd(AxmlWriter axmlWriter) throws IOException {
		axmlWriter.writeInt(endType);
		super.writeEnd(axmlWriter);

		axmlWriter.writeInt(-1);
		axmlWriter.writeInt(this.prefixIndex);
		axmlWriter.writeInt(this.uriIndex);
	}
}
