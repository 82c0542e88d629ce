// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

import com.manchac.dosis.util.DosisProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Reads and writes settings files in Java's properties XML form, and gives the database settings
 * kept in dosis.xml in the config folder (keys "DB Name", "DB Username", "DB Password").
 */
public class DosisConfig
{
    private static final String DB_FILE = "dosis.xml";
    private static final Logger log = Logger.getLogger(DosisConfig.class);
    private final DosisProperties dbProps;

    public DosisConfig(String cfgDir, String app)
    {
        dbProps = loadProperties(cfgDir + DB_FILE);
    }

    /**
     * A missing file gives an empty set.
     */
    public DosisProperties loadProperties(String path)
    {
        DosisProperties props = new DosisProperties();
        File file = new File(path);
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                props.loadFromXML(in);
            }
            catch (IOException ex)
            {
                log.error("Could not read settings file " + path, ex);
            }
        }
        return props;
    }

    public void saveProperties(String path, DosisProperties props)
    {
        File file = new File(path);
        if (file.getParentFile() != null)
        {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            props.storeToXML(out, null);
        }
        catch (IOException ex)
        {
            log.error("Could not write settings file " + path, ex);
        }
    }

    public String getDBName()
    {
        return dbProps.getProperty("DB Name");
    }

    public String getDBUsername()
    {
        return dbProps.getProperty("DB Username");
    }

    public String getDBPassword()
    {
        return dbProps.getProperty("DB Password");
    }
}
