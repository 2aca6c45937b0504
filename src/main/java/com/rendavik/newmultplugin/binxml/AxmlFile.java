/*
 * Reads and writes an Android binary XML document as an 8-byte header (magic, total size) followed
 * by three chunks in fixed order: string pool, resource-id map and element tree. read checks the
 * magic, then reads each chunk's type word and parses the chunk only when that word matches. write
 * recomputes every chunk's size before summing them, so the header's total agrees with what
 * follows. The finder methods compare each element's name, looked up in the string pool, with a
 * literal tag name, so they need a completed read.
 */
package com.rendavik.newmultplugin.binxml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AxmlFile {
	private ResourceMap resourceMap;
	private XmlTree xmlTree;
	private StringPool stringBlock;
	private int fileSize;
	/**
	 * Little-endian first word of the file; read rejects any stream whose first int differs.
	 */
	private final int fileMagic = 524291;
	static final int stringPoolType = 1835009;
	static final int resourceMapType = 524672;
	private final int xmlTreeType = 1048832;
	private final String manifestTagName = "manifest";
	private final String applicationTagName = "application";

	public XmlNode findApplication() {
		XmlNode manifest = findManifest();
		if (manifest != null) {

			// Only direct children of the manifest are searched, each cast to XmlElement; the
			// first whose name matches is returned.
			for (XmlNode node : manifest.getChildren()) {
				XmlElement element = (XmlElement) node;
				if (applicationTagName.equals(this.stringBlock
						.getString(element.getNameIndex()))) {
					return node;
				}
			}
		}
		return null;
	}

	public XmlNode findManifest() {
		// Searches the root namespace node's children, so the manifest must be a top-level
		// element.
		for (XmlNode child : this.xmlTree.getRoot().getChildren()) {
			XmlElement element = (XmlElement) child;
			if (manifestTagName.equals(this.stringBlock.getString(element
					.getNameIndex()))) {
				return child;
			}
		}
		return null;
	}

	public StringPool getStringBlock() {
		return this.stringBlock;
	}

	private void readXmlTree(AxmlReader axmlReader) throws IOException {
		XmlTree xmlTree = new XmlTree();
		xmlTree.read(axmlReader);
		this.xmlTree = xmlTree;
	}

	private void readStringBlock(AxmlReader axmlReader) throws IOException {
		StringPool stringPool = new StringPool();
		stringPool.readFrom(axmlReader);
		this.stringBlock = stringPool;
	}

	public void write(OutputStream outputStream) throws IOException {
		AxmlWriter axmlWriter = new AxmlWriter(outputStream, false);

		// These calls must come before fileSize is summed, because each getSize returns the value
		// stored by the latest compute call.
		this.stringBlock.updateOffsets();
		this.resourceMap.computeSize();
		this.xmlTree.computeSize();

		// The 8 bytes are the file header: magic and total size.
		this.fileSize = (8 + this.stringBlock.getSize()
				+ this.resourceMap.getSize() + this.xmlTree.getSize());

		axmlWriter.writeInt(this.fileMagic);
		axmlWriter.writeInt(this.fileSize);

		this.stringBlock.write(axmlWriter);
		this.resourceMap.write(axmlWriter);
		this.xmlTree.write(axmlWriter);

		// The caller's stream is closed too, so nothing can be appended after write returns.
		outputStream.flush();
		outputStream.close();
	}

	public void read(InputStream inputStream) throws IOException {
		AxmlReader axmlReader = new AxmlReader(inputStream, false);

		if (axmlReader.readInt() != this.fileMagic) {
			throw new RuntimeException("Not valid AXML format");
		}
		// The declared size is only kept; write recomputes it from the chunks.
		this.fileSize = axmlReader.readInt();

		// Each check consumes the chunk's type word, and the chunk reader starts at the word after
		// it.
		if (axmlReader.readInt() == stringPoolType) 
			readStringBlock(axmlReader);
		
		if (axmlReader.readInt() == resourceMapType) 
			readResourceMap(axmlReader);
		
		if (axmlReader.readInt() == this.xmlTreeType) 
			readXmlTree(axmlReader);
		
	}

	private void readResourceMap(AxmlReader axmlReader) throws IOException {
		ResourceMap resourceMap = new ResourceMap();
		resourceMap.read(axmlReader);
		this.resourceMap = resourceMap;
	}

}
