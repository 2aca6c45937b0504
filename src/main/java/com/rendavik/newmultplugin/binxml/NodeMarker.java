/*
 * Marker interface with no members; XmlNode implements it.
 */
package com.rendavik.newmultplugin.binxml;

public interface NodeMarker
{

}
