/*
 * Points the application element's label attribute at a label string appended to the string pool.
 * apply adds or finds the attribute-name string, adds the label once, sets the attribute, then
 * writes the current label into that slot, so setLabel takes effect on the next apply.
 */
package com.rendavik.newmultplugin.manifest;

import com.rendavik.newmultplugin.binxml.AxmlFile;
import com.rendavik.newmultplugin.binxml.StringPool;
import com.rendavik.newmultplugin.binxml.XmlElement;

public class LabelPatcher {
  private final String labelKey = "label";

  private int labelKeyIndex;
  private int labelIndex;
  private String label = "微信分身";

  private AxmlFile document;

  public LabelPatcher(AxmlFile axmlFile) {
    // -1 means no pool slot has been allocated yet.
    this.labelIndex = -1;
    this.document = axmlFile;
  }

  private void writeLabel(StringPool strPool) {
    strPool.setString(this.labelIndex, this.label);
  }

  public void setLabel(String label) {

      this.label = label;
    }

  private void readLabel(StringPool strPool) {
    this.labelKeyIndex = strPool.getOrAddString(labelKey);
    // The label is added only on the first apply; a repeat apply reuses that index and only
    // rewrites its text in writeLabel.
    if (this.labelIndex == -1) this.labelIndex = strPool.addString(this.label); 
  }

  private void patchLabel(AxmlFile axmlFile) {
    // Requires the document to contain a manifest with an application child.
    XmlElement app = (XmlElement)axmlFile.findApplication();
    app.setAttributeValue(this.labelKeyIndex, this.labelIndex);
  }

  public void apply() {
    StringPool strPool = this.document.getStringBlock();
    readLabel(strPool);
    patchLabel(this.document);
    writeLabel(strPool);
  }
}
