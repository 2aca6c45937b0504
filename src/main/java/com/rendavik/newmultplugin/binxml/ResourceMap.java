/*
 * Resource-id chunk: after its type word comes a size counting the type and size words plus four
 * bytes per id, then the ids.
 */
package com.rendavik.newmultplugin.binxml;

import java.io.IOException;

public class ResourceMap
  implements Chunk
{
  private int size;
  private int[] resourceIds;
  private final int headerSize = 4;

  public void read(AxmlReader axmlReader) throws IOException {
    this.size = axmlReader.readInt();
    // Size must cover at least the 8 header bytes and be a multiple of 4; size 16 yields 16 / 4 -
    // 2 = 2 ids.
    if ((this.size < 8) || (this.size % 4 != 0)) {
      throw new IOException("Invalid resource ids size (" + this.size + ").");
    }
    this.resourceIds = axmlReader.readIntArray(this.size / 4 - 2);
  }

  public void computeSize()
  {
    // With null ids the chunk is written as 8 bytes with no ids.
    int resourceSize = this.resourceIds == null ? 0 : this.resourceIds.length * 4;

    this.size = (4 + resourceSize + 4);
  }

  public void write(AxmlWriter axmlWriter) throws IOException {
    axmlWriter.writeInt(AxmlFile.resourceMapType);
    axmlWriter.writeInt(this.size);
    if (this.resourceIds != null)
      for (int resourceId : this.resourceIds)
        axmlWriter.writeInt(resourceId);
  }

  public int getSize()
  {
    return this.size;
  }
}
