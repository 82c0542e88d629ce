package printservice;

import com.manchac.dosis.util.JDaemon;
import com.manchac.dosis.util.SetupLog4j;
import com.manchac.dosis.util.data.DbConn;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class Main
{

    static final Logger log = Logger.getRootLogger();
    public static Config cfg;
    public static DbConn db;
    private static Processor proc;

    public Main()
    {
    }

    public static void main(String[] args)
    {
        boolean runDaemon = false;
        // File names are appended directly to this path, so a directory given with -cfgdir must
        // end with a separator.
        String configDir = "../etc/";
        try
        {
            //Setup JDaemon so we can run as a daemon.
            JDaemon dmn = new JDaemon();

            //If we were passed some arguments look for some we need.
            if (args.length > 0)
            {
                //scan through command line arguments looking for arguments we
                //support.

                for (int i = 0; i < args.length; i++)
                {
                    if (args[i].equalsIgnoreCase("-d"))
                    {
                        //We are supposed to run this application 
                        //as a daemon.
                        runDaemon = true;
                    }
                    else if (args[i].equalsIgnoreCase("-cfgdir") && i + 1 < args.length)
                    {
                        // The last -cfgdir wins, and a trailing -cfgdir with no value is ignored.
                        // The loop does not skip the value, so it is also checked as a flag.
                        configDir = args[i + 1];
                    }
                } //for(int i=0; i<args.length; i++)
            } //if(args.length > 0)

            //Setup Log4j to write properly to syslog file.
            SetupLog4j.initalize("PrintService");
            // Logging is configured before daemon handling so that daemonize errors reach the log.
            DOMConfigurator.configure(configDir + "printservice_log4j.xml");

            //Now manipulate the daemon if we are supposed to
            try
            {

                //if we are already daemonized.
                if (dmn.isDaemonized())
                {
                    // This is the detached instance; it initialises and carries on with startup.
                    dmn.init("printservice");
                }
                else if (runDaemon)
                {
                    //else if we are supposed to daemonize.
                    dmn.daemonize();
                    // The launching process exits here, and only the detached instance continues.
                    System.exit(0);
                }

            }
            catch (IOException ioex)
            {
                //if we had an ioexception
                log.error("An IO error occurred trying to daemonize printservice.", ioex);
            }
            catch (Exception ex)
            {
                // A failure here is only logged, and startup continues in the current process.
                log.error("An unexpected error occurred trying to init printservice.", ex);
            }
            log.info("Starting Print Service");
            File currentDir = new File(".");
            log.info("Current dir : " + currentDir.getCanonicalPath());

            Thread runtimeHookThread = new Thread()
            {

                @Override
                public void run()
                {
                    shutdownHook();
                }
            };

            // Registered after the daemonize exit, so the launching process never runs this hook.
            Runtime.getRuntime().addShutdownHook(runtimeHookThread);

            // Created after logging setup, because Config fetches its logger in the constructor.
            cfg = new Config(configDir); //We've already setup logging.

            //Connect to the database
            db = new DbConn(cfg.dosisSet.getDBName(), cfg.dosisSet.getDBUsername(), cfg.dosisSet.getDBPassword());

            // There is no retry limit. Startup blocks here until DbConn yields a connection.
            while (db.conn == null)
            {
                log.debug("Database not live yet. Sleeping for 30 seconds and trying again...");
                Thread.sleep(10000);
                log.debug("Retrying database connection.");
                db = new DbConn(cfg.dosisSet.getDBName(),
                        cfg.dosisSet.getDBUsername(),
                        cfg.dosisSet.getDBPassword());
            } //Wait for SQL to go live...


            if (db.conn != null)
            {
                // Processor is created only with a live connection. The main thread then just
                // idles to keep the process running.
                proc = new Processor();

                //Infinite loop
                while (true)
                {
                    //We'll sleep for 2 seconds between loops. it's not vital that
                    //it happen immediately.
                    Thread.sleep(2000);
                } //Infinite Loop

            }
            else
            {
                log.error("Unable to connect to database."//TODO: Cleanup logging
                        + " DatabaseName:=" + cfg.dosisSet.getDBName()
                        + " / User:=" + cfg.dosisSet.getDBUsername());
            }

        }
        catch (InterruptedException ex)
        {
            // An interrupt during any of the sleeps ends main quietly.
            log.info("Shutting down.");
        }
        catch (Exception ex)
        {
            log.error("Unexpected error in rxtranslator main.", ex);
        }
    } //public static void main(String[] args)

    /**
     * This method is a shutdown hook that will be called when the application
     * is shutdown. it should be used to gracefully shutdown the application.
     */
    private static void shutdownHook()
    {
        //Add your shutdown code here.

        log.info("Shutdown hook active.");
        //TODO: Terminate Threads cleanly.
        log.info("Shutting Down...");

        // The hook only logs; no threads or connections are stopped here.
        log.info("Shutdown complete!");

    } //private static void shutdownHook()
}
