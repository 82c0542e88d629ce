package com.manchac.dosis.util;

/**
 * Stand-in for the maker's library (not served by any registry): the marker interface that the
 * program's classes implement. Nothing of it is read.
 */
public interface Globals
{
}
