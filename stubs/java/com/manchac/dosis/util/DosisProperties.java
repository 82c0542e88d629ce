// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util;

import java.util.Properties;

/**
 * A settings set, kept in a Java properties XML file by DosisConfig.
 */
public class DosisProperties extends Properties
{
}
