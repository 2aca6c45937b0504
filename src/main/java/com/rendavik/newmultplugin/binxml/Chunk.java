/*
 * Marker interface with no members, implemented by the resource map and tree.
 */
package com.rendavik.newmultplugin.binxml;

public interface Chunk
{

}
