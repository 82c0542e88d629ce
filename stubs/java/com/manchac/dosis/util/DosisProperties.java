package com.manchac.dosis.util;

import java.util.Properties;

/**
 * Stand-in for the maker's library (not served by any registry): a settings set, kept in a Java
 * properties XML file by DosisConfig.
 */
public class DosisProperties extends Properties
{
}
