/*
 * Loads labeller.xml twice, a base copy from the config directory and a custom copy from its
 * custom/ subdirectory, and answers every getter by taking the custom value first and the base
 * value as its default. Only the custom set is ever changed or written: setDbPollInterval edits it
 * in memory and storeProperties saves it back to the custom file. reloadProperties re-reads both
 * files, which replaces any custom edits not yet stored.
 */
package printservice;

import com.manchac.dosis.util.DosisProperties;
import com.manchac.dosis.util.Globals;
import com.manchac.dosis.util.data.DosisConfig;

import org.apache.log4j.Logger;

public class Config implements Globals
{

    static Logger log = null;
    DosisProperties props;
    DosisProperties customProps; //Custom settings
    public String configDir = "";
    /**
     * Relative to configDir once the constructor prefixes it, so custom values live in a
     * subdirectory of the main config.
     */
    private String customDir = "custom/";
    public DosisConfig dosisSet;
    public static final String PREFS_FILE = "labeller.xml";

    public Config(String cfgDir)
    {
        log = Logger.getLogger(this.getClass().getName());

        // With a null or blank argument both paths stay relative to the working directory
        // ("labeller.xml" and "custom/labeller.xml"). The argument is joined without adding a
        // separator, so "../etc/" gives "../etc/labeller.xml" and "../etc/custom/labeller.xml".
        if ( cfgDir != null && cfgDir.trim().length() > 0 )
        {
            configDir = cfgDir;
            customDir = configDir + customDir;
        }


        dosisSet = new DosisConfig(configDir,  "LabelPrinter");
        // Both sets must be loaded before any getter runs, because getPropValue reads from both.
        props = dosisSet.loadProperties(configDir + PREFS_FILE);
        customProps = dosisSet.loadProperties(customDir + PREFS_FILE);

    }

    public void storeProperties()
    {
        dosisSet.saveProperties(customDir + PREFS_FILE, customProps);
    } //public void storeProperties()

    public void reloadProperties()
    {
        props = dosisSet.loadProperties(configDir + PREFS_FILE);
        customProps = dosisSet.loadProperties(customDir + PREFS_FILE);
    }

    private String getPropValue(String valKey)
    {
        // A key present in the custom file hides the base value entirely, even if the custom value
        // is empty.
        return customProps.getProperty(valKey, props.getProperty(valKey));
    }

    public String getDbPollInterval()
    {
        return getPropValue("Poll Interval");
    }

    public void setDbPollInterval(String val)
    {
        // Changes only the in-memory custom set, so the value takes effect in getDbPollInterval at
        // once but reaches disk only after storeProperties.
        customProps.setProperty("Poll Interval", val);
    }

    public String getPrescriptionLabelFormatPath()
    {
        return getPropValue("Script Format Path");
    }

    public String getShelfLabelFormatPath()
    {
        return getPropValue("Shelf Format Path");
    }

    public String getCanisterLabelFormatPath()
    {
        return getPropValue("Canister Format Path");
    }
    public String getImagingLabelFormatPath()
    {
        return getPropValue("Imaging Format Path");
    }

    public String getInterfaceOrderLabelFormatPath()
    {
        return getPropValue("Interface Order Format Path");
    }

    public String getReturnToShelfLabelFormatPath()
    {
        return getPropValue("Return To Shelf Format Path");
    }

    public String getInternalPrinterIpAddress()
    {
        return getPropValue("Internal Printer IP Address");
    }

    public String getInternalPrinterIpPort()
    {
        return getPropValue("Internal Printer IP Port");
    }

    public String getDeadBlisterLabelPath()
    {
        return getPropValue("Dead Blister Format Path");
    }

    public String getAlignmentLabelPath()
    {
        return getPropValue("Alignment Format Path");
    }

    public String getCardInstanceInfoSetting()
    {
        return getPropValue("Use Card Instance Info");
    }

}
