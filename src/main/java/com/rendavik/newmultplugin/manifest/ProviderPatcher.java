/*
 * Rewrites the authorities attribute of provider elements under the application element, replacing
 * each of 53 default authorities with the name at the same position built from a new package. The
 * static default list and the list from setPackageName are built in the same order, so index j in
 * one pairs with index j in the other. apply resolves every string to a pool index, swaps matching
 * attribute values, then writes the new texts into their slots.
 */
package com.rendavik.newmultplugin.manifest;

import com.rendavik.newmultplugin.binxml.AxmlFile;
import com.rendavik.newmultplugin.binxml.StringPool;
import com.rendavik.newmultplugin.binxml.XmlElement;
import com.rendavik.newmultplugin.binxml.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class ProviderPatcher {
  /**
   * Shared by every instance and filled once by the static block.
   */
  private static List<String> defaultAuthorities = new ArrayList<>();

  private final String providerKey = "provider";
  private final String authoritiesKey = "authorities";

  private int providerKeyIndex;
  private int authoritiesKeyIndex;

  private AxmlFile document;
  private List<String> authorities;
  private List<Integer> defaultAuthorityIndices;
  private List<Integer> authorityIndices;

  static
  {
    defaultAuthorities.add("com.huihu.multplugin00.virtual.service.BinderProvider");
    defaultAuthorities.add("com.huihu.multplugin00.fileProvider");

    // Stubs numbered 0 to 49, giving 53 entries with the two before and the one after.
    for (int i = 0; i < 50; ++i) {
      defaultAuthorities.add("com.huihu.multplugin00.virtual_stub_" + i);
    }
    defaultAuthorities.add("com.huihu.multplugin00.provider_proxy");
  }

  public ProviderPatcher(AxmlFile axmlFile) {
    this.document = axmlFile;
    this.authorities = new ArrayList<>();
    this.defaultAuthorityIndices = new ArrayList<>();
    this.authorityIndices = new ArrayList<>();
  }

  private void writeAuthorities(StringPool strPool) {
    // Stores text i at index i, so both lists must keep the same length and order.
    for (int i = 0; i < this.authorityIndices.size(); ++i)
      strPool.setString(this.authorityIndices.get(i), this.authorities.get(i));
  }

  /**
   * Must run before apply; with no authorities, any provider matching a default makes
   * authorityIndices.get(j) throw.
   */
  public void setPackageName(String packageName)
  {
    this.authorities.clear();
    this.authorities.add(packageName + ".virtual.service.BinderProvider");
    this.authorities.add(packageName + ".fileProvider");
    for (int i = 0; i < 50; ++i) {
      this.authorities.add(packageName + ".virtual_stub_" + i);
    }
    this.authorities.add(packageName + ".provider_proxy");
  }

  private void readAuthorities(StringPool strPool) {
    this.providerKeyIndex = strPool.getOrAddString(providerKey);
    this.authoritiesKeyIndex = strPool.getOrAddString(authoritiesKey);

    // Indexes are appended in list order, keeping positions aligned with authorityIndices.
    for (int i = 0; i < defaultAuthorities.size(); ++i) {
      this.defaultAuthorityIndices.add(strPool.getOrAddString(defaultAuthorities.get(i)));
    }
    for (int i = 0; i < this.authorities.size(); ++i) {
      this.authorityIndices.add(strPool.getOrAddString(this.authorities.get(i)));
    }
  }

  private void patchProviders(AxmlFile axmlFile) {
    // Each child of the application element is cast to XmlElement.
    for (XmlNode node : axmlFile.findApplication().getChildren()) {
      XmlElement provider = (XmlElement) node;

      // Compares pool indexes, not text, so the element name must use the same index that
      // providerKeyIndex holds.
      if (this.providerKeyIndex == provider.getNameIndex()) {
        // When the current value equals default index j, the new index at j is substituted; e.g.
        // position 1 ends in .fileProvider and becomes packageName + ".fileProvider".
        for (int j = 0; j < this.defaultAuthorityIndices.size(); ++j)
          if (provider.getAttributeValue(this.authoritiesKeyIndex) == this.defaultAuthorityIndices.get(j))
            provider.setAttributeValue(this.authoritiesKeyIndex, this.authorityIndices.get(j));
      }
    }
  }

  public void apply() {
    StringPool strPool = this.document.getStringBlock();
    readAuthorities(strPool);
    patchProviders(this.document);
    writeAuthorities(strPool);
  }
}
