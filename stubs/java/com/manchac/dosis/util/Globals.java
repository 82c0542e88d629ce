// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util;

/**
 * The marker interface that the program's classes implement. Nothing of it is read.
 */
public interface Globals
{
}
