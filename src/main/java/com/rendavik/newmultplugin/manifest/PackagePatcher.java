/*
 * Points the manifest element's package attribute at a package name appended to the string pool.
 * apply finds or adds the attribute-name string, adds the name once, sets the attribute, then
 * writes the current name into that slot, so setPackageName takes effect on the next apply.
 */
package com.rendavik.newmultplugin.manifest;

import com.rendavik.newmultplugin.binxml.AxmlFile;
import com.rendavik.newmultplugin.binxml.StringPool;
import com.rendavik.newmultplugin.binxml.XmlElement;

public class PackagePatcher {
  private final String packageKey = "package";

  private int packageKeyIndex;
  private int packageIndex;
  private String packageName = "com.example.test";

  private AxmlFile document;

  public PackagePatcher(AxmlFile axmlFile) {
    // -1 means no pool slot has been allocated yet.
    this.packageIndex = -1;
    this.document = axmlFile;
  }

  private void writePackage(StringPool strPool) {
    strPool.setString(this.packageIndex, this.packageName);
  }

  public void setPackageName(String packageName)
  {
    this.packageName = packageName;
  }

  private void readPackage(StringPool strPool) {
    this.packageKeyIndex = strPool.getOrAddString(packageKey);
    // Added only on the first apply; later applies keep the index and rewrite its text.
    if (this.packageIndex == -1) this.packageIndex = strPool.addString(this.packageName); 
  }

  private void patchPackage(AxmlFile axmlFile) {
    // The manifest is the top-level element found under the root namespace node.
    XmlElement manifest = (XmlElement)axmlFile.findManifest();
    manifest.setAttributeValue(this.packageKeyIndex, this.packageIndex);
  }

  public void apply() {
    StringPool strPool = this.document.getStringBlock();
    readPackage(strPool);
    patchPackage(this.document);
    writePackage(strPool);
  }
}
