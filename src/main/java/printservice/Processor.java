/*
 * Runs a label print service that polls the database on a fixed delay, reacts to named
 * notifications, and sends queued labels to printers found on this system. The constructor loads
 * printers, and when the configured database name is splitrx it also loads a list of remote
 * machines whose own databases hold label queues; it then runs procQueue once and schedules it on
 * a single-thread executor. Each procQueue pass reads notifications and reloads printer or machine
 * lists when a notification asks or when a queued item's printer was missing. It then reconnects
 * dropped machines and drains the batch and external label queues. Labels are rendered with
 * FreeMarker: a format path ending in TEM yields image input for printImage, any other yields raw
 * data for printData. Printed items are removed from their queue, and failed ones get a new status
 * through DbUtil.
 */
package printservice;

import com.manchac.dosis.labelTemplate.DateAdd;
import com.manchac.dosis.labelTemplate.DateDiff;
import com.manchac.dosis.labelTemplate.FormatAdaptiveMultiLine;
import com.manchac.dosis.labelTemplate.FormatMultiLine;
import com.manchac.dosis.labelTemplate.FormatName;
import com.manchac.dosis.labelTemplate.FormatSig;
import com.manchac.dosis.labelTemplate.FormatZebraMultiLine;
import com.manchac.dosis.labelTemplate.LeftCrop;
import com.manchac.dosis.labelTemplate.RightCrop;
import com.manchac.dosis.util.Globals;
import com.manchac.dosis.util.comm.CommHelper;
import com.manchac.dosis.util.data.CanisterDrugItem;
import com.manchac.dosis.util.data.DbConn;
import com.manchac.dosis.util.data.DbMultiNotifyListener;
import com.manchac.dosis.util.data.DbUtil;
import com.manchac.dosis.util.data.InterfaceOrderLabelItem;
import com.manchac.dosis.util.data.LabelQueueItem;
import com.manchac.dosis.util.data.Machine;
import com.manchac.dosis.util.data.Notify;
import com.manchac.dosis.util.data.PrescriptionLabelItem;
import com.manchac.dosis.util.data.PrinterSettings;
import com.manchac.dosis.util.data.SortLabelQueueItem;
import com.manchac.dosis.util.data.SplitRxUtil;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Holds all mutable state for the service. procQueue is synchronized, and every private method is
 * reached only from it or from the constructor, so they share these fields without further
 * locking.
 */
public class Processor implements Globals {

    /**
     * Notification names registered with the listener in setupNotifys and polled by name in
     * procQueue. Changing a value changes which database notification triggers the matching
     * action.
     */
    private static final String NOTIFY_RELOAD_EXT_PRINTER = "reloadextprinter";
    private static final String NOTIFY_TEST_EXTERNAL_LABEL = "testexternallabel";    
    private static final String NOTIFY_PROCESS_BATCH = "processbatch";
    private static final String NOTIFY_RELOAD_MACHINES = "reloadmachinelist";
    
    private static Logger log;
    /**
     * Queue and printer access on this service's own database connection; removals and status
     * updates go through the connection passed with each item.
     */
    private DbUtil util;
    /**
     * Created only in splitrx mode, where it supplies the machine list and records each machine's
     * connection status. It stays null otherwise, so every use of it sits behind a splitrx check.
     */
    private SplitRxUtil rxUtil;
    private DbMultiNotifyListener listenLabeller;
    private ArrayList<Notify> notifyList;    
    /**
     * Working buffer for runExternalLabelQueue, filled from the queue sources at the start of a
     * run and cleared at its end.
     */
    private ArrayList<LabelQueueItem> lblQueue;
    /**
     * Printers that printerExists confirmed on this system. The load methods clear and refill it,
     * and getPrinterForLabel searches it.
     */
    private ArrayList<LocalPrinter> externalPrinters;
    /**
     * Remote machines in splitrx mode. It stays null in the other mode and is replaced as a whole
     * by loadMachineList.
     */
    private ArrayList<Machine> dosisList;
    /**
     * Poll interval in milliseconds, held as text. It is parsed with Integer.valueOf when
     * scheduling, so a non-numeric value makes the constructor throw NumberFormatException.
     */
    private String dbPollTime;
    /**
     * Set when a queue item names a printer missing from externalPrinters; the next procQueue pass
     * reloads the printer lists and clears it.
     */
    private boolean resetPrinterList;
    /**
     * Together with renotifyLabelBatch, keeps batch requests from being dropped. A request that
     * arrives while a batch is marked running sets renotifyLabelBatch, and procQueue replays it
     * once this flag is clear.
     */
    private boolean runningLabelBatch;
    private boolean renotifyLabelBatch;
    /**
     * Marks an external queue run in progress; processExternalLabels skips starting another while
     * it is true.
     */
    private boolean runningExternalLabels;
    private ScheduledExecutorService service;
    /**
     * FreeMarker configuration whose template directory is fixed once by setupTemplateLib.
     */
    private Configuration lblCfg;

    /**
     * Builds the service in a fixed order. The notification listener and template directory come
     * first, then machines and printers, so the immediate procQueue call can already print. In
     * splitrx mode printers come from each active remote machine; otherwise they come from this
     * database's external printer list.
     */
    public Processor() {
        util = new DbUtil(Main.db.conn);
        lblQueue = new ArrayList<>();
        externalPrinters = new ArrayList<>();
        dbPollTime = "";
        resetPrinterList = false;
        runningLabelBatch = false;
        renotifyLabelBatch = false;
        runningExternalLabels = false;
        log = Logger.getLogger(getClass().getName());
        dbPollTime = Main.cfg.getDbPollInterval();
        setupNotifys();
        setupTemplateLib(Main.cfg.getCanisterLabelFormatPath());
        if (Main.cfg.dosisSet.getDBName().equalsIgnoreCase("splitrx")){
            rxUtil = new SplitRxUtil(Main.db.conn);
            loadMachineList();
            loadSiteServerPrinterList();
            log.info("Site Server Printer List Loaded.");
        } else {
            loadPrinterList();
            log.info("Printer List Loaded.");
        }
        // Runs one pass on the constructing thread before scheduling, so pending work is handled
        // without waiting a full poll interval.
        procQueue();        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                procQueue();
            }
        };            
        service = Executors.newSingleThreadScheduledExecutor();
        // Both the first delay and the gap between runs equal dbPollTime. With a fixed delay the
        // next run starts only after the previous one returns, so a long pass postpones later
        // polls instead of stacking them. Example: with a 500 ms interval and a 2000 ms pass, the
        // next pass starts 2500 ms after the previous one began.
        service.scheduleWithFixedDelay(runnable, Integer.valueOf(dbPollTime), Integer.valueOf(dbPollTime), TimeUnit.MILLISECONDS);
    }
    
    /**
     * Stops future scheduled polls; a pass already running is allowed to finish. Machine
     * connections are not closed here.
     */
    public void shutDown() {
        if (service !=null) {
            service.shutdown();
        }
    }

    /**
     * Replaces the machine list from rxUtil. The old machines' connections are closed first. Only
     * machines whose active flag is "TRUE" (any case) are connected, and each one's resulting
     * status is written back through rxUtil.
     */
    private void loadMachineList() {
        if (dosisList != null) {
            // Closes each old machine's connection before the list is replaced, so a reload does
            // not leave remote connections open. Close errors are ignored.
            for (Machine dosis : dosisList) {
                if (dosis.dosisDb != null) {
                    try {
                        dosis.dosisDb.close();
                    } catch (SQLException ex) {
                        // No problem
                    }
                }
            }
            dosisList.clear();
        }
        dosisList = rxUtil.getMachineList();
        for (Machine dosis : dosisList) {
            // Inactive machines stay in the list but are never connected, and the other methods
            // skip them by the same active check.
            if (dosis.active.equalsIgnoreCase("TRUE")) {
                // connectDb changes the same Machine object and returns it, so reassigning the
                // loop variable does not touch dosisList. The entry in the list already holds the
                // new connection.
                dosis = connectDb(dosis);
                rxUtil.updateMachineStatus(dosis);
            }
        }
    }
    
    /**
     * Makes one connection attempt to a machine's database and records the outcome on the Machine.
     * Success sets status 2 with a fresh DbUtil; when DbConn yields no connection, it sets status
     * 1 and starts a comm timeout. A machine still in comm timeout is returned untouched, which
     * keeps a failing host from being retried on every poll.
     */
    private Machine connectDb(Machine dosis){
        
        // while in comm timeout, don't try to reconnect
        if (dosis.isInCommTimeout() == false) {
            // close existing connections if any.
            try {
                // Any old connection is closed before it is replaced. A close failure is only
                // logged, because the field is overwritten by the new attempt either way.
                if (dosis.dosisDb != null) {
                    dosis.dosisDb.close();
                    dosis.dosisDb = null;
                }
            } catch (SQLException ex) {
                log.error("Error closing database connection for reconnect.", ex);
            }
            // create dbconn
            dosis.dosisDb = new DbConn("dosis", Main.cfg.dosisSet.getDBUsername(), Main.cfg.dosisSet.getDBPassword(), dosis.ipAddress, dosis.dbPort).conn;
            try {
                if (dosis.dosisDb != null) {
                    // Initialize utility per machine
                    dosis.dbConnectionStatus = String.valueOf(2);
                    dosis.util = new DbUtil(dosis.dosisDb);
                    log.info("Remote db connected: " + dosis.machineName);
                } else {
                    // initiate comm timeout
                    dosis.dbConnectionStatus = String.valueOf(1);
                    // Starting the timeout makes both this method and procQueue's reconnect loop
                    // skip the machine until isInCommTimeout reports false.
                    dosis.setCommTimeout();
                    log.warn("Remote db not connected: " + dosis.machineName);
                }
            } catch (Exception ex) {
                log.error("Error occurred connecting to machine database", ex);
            }
        }
        return dosis;
    }

    /**
     * Registers the four notification names on a single listener over this service's connection.
     * If creating the listener throws SQLException, the error is only logged and listenLabeller
     * stays null.
     */
    private void setupNotifys() {
        notifyList = new ArrayList<>();
        notifyList.add(new Notify(NOTIFY_RELOAD_EXT_PRINTER));
        notifyList.add(new Notify(NOTIFY_TEST_EXTERNAL_LABEL));
        notifyList.add(new Notify(NOTIFY_PROCESS_BATCH));
        notifyList.add(new Notify(NOTIFY_RELOAD_MACHINES));
        
        try {
            listenLabeller = new DbMultiNotifyListener(Main.db.conn, notifyList);
        } catch (SQLException ex) {
            log.error("A SQL Exception occurred setting up the labeller notify listeners", ex);
        }
    }

    private String stringValOrEmpty(String val) {
        if (val == null) {
            return "";
        } else {
            return val;
        }
    }

    /**
     * Prints one test label per distinct CUPS printer name in externalPrinters, choosing data and
     * format by printer purpose. Canister Printer gets prescription test data with the
     * prescription format; any other purpose gets interface order test data with its format.
     * Entries without a printer type are skipped. Results are only logged; nothing is queued or
     * retried.
     */
    private void printExternalTestLabel() {
        ArrayList<String> printedList = new ArrayList<>();
        String testPrint = "";
        boolean imageTemplate = false;
        
        for (int i = 0; i < externalPrinters.size(); i++) {
            LocalPrinter externalPrinter = externalPrinters.get(i);
            log.debug("Current printer for test label is id " + externalPrinter.settings.cupsPrinterName);
            if (externalPrinter != null && externalPrinter.settings.printerType != null) {

                // Printers that share a CUPS name get a single test label, printed through the
                // first entry with that name.
                if (!printedList.contains(externalPrinter.settings.cupsPrinterName)) {
                    printedList.add(externalPrinter.settings.cupsPrinterName);
                    // Reset for each printer, because the previous printer may have used an image
                    // template.
                    imageTemplate = false;
                    if (externalPrinter.settings.printerPurpose.equalsIgnoreCase("Canister Printer")) {
                        if (Main.cfg.getPrescriptionLabelFormatPath().toUpperCase().endsWith("TEM")) {
                            imageTemplate = true;
                        }                        
                        
                        PrescriptionLabelItem labelData = new PrescriptionLabelItem(Main.db.conn);
                        labelData.loadTestLabelData();
                        testPrint = processLabelTemplate(labelData.getHashMap(), Main.cfg.getPrescriptionLabelFormatPath(), false);
                    } else {
                        if (Main.cfg.getInterfaceOrderLabelFormatPath().toUpperCase().endsWith("TEM")) {
                            imageTemplate = true;
                        }
                        
                        InterfaceOrderLabelItem interfaceLabelData = new InterfaceOrderLabelItem(Main.db.conn);
                        interfaceLabelData.loadTestLabelData();
                        testPrint = processLabelTemplate(interfaceLabelData.getHashMap(), Main.cfg.getInterfaceOrderLabelFormatPath(), false);
                    }
                    

                    log.info("Sending TEST label to external printer.");
                    boolean invert = false;
                    // Cognitive printers get inverted output; the flag matters only for
                    // printImage.
                    if (externalPrinter.settings.printerType.equalsIgnoreCase("Cognitive")) {
                        invert = true;
                    }
                    
                    // A TEM format renders to image input for printImage; any other format renders
                    // to raw printer data sent with printData.
                    if (imageTemplate) {
                        if (externalPrinter.printImage(testPrint, false, invert)) {
                            log.info("TEST label image printed successfully.");
                        } else {
                            log.error("Could not send TEST label image to external printer. Check printer.");                            
                        }                        
                    } else {                    
                        if (externalPrinter.printData(testPrint)) {
                            log.info("TEST label printed successfully.");
                        } else {
                            log.error("Could not send TEST label to external printer. Check printer.");
                        }
                    }
                } else {
                    log.debug("Already printed test label to this printer.");
                }
            } else {
                log.debug("Printer or Printer type null. Cannot print test label");
            }
        }
    }

    /**
     * Rebuilds externalPrinters from the printers of every active, connected machine, dropping
     * duplicates by printerName without regard to case, so the first machine's settings win.
     * Example: machine A lists Lbl1 and Lbl2, machine B lists lbl1 and Lbl3; the result is A's
     * Lbl1, Lbl2 and B's Lbl3. Only printers that printerExists finds are kept and marked ready.
     * With no machine list, externalPrinters ends up empty.
     */
    private void loadSiteServerPrinterList() {
        ArrayList<PrinterSettings> printList = new ArrayList<>();
        externalPrinters.clear();
        
         if (dosisList != null) {
            for (Machine dosis : dosisList) {
                if (dosis.active.equalsIgnoreCase("TRUE")) {
                    if (dosis.dosisDb != null) {
                        // check for existance of each printer.
                        // if printer is not already in list, add to list
                        ArrayList<PrinterSettings> machList = dosis.getMachinePrinters();
                        if (printList != null) {
                            for (PrinterSettings prtset : machList) {
                                boolean alreadyFound = false;
                                for (PrinterSettings machset : printList) {
                                    // The scan goes on after a match; only whether any entry
                                    // matched is used.
                                    if (machset.printerName.equalsIgnoreCase(prtset.printerName)) {
                                        alreadyFound = true;
                                    }
                                }
                                if (alreadyFound == false) {
                                    printList.add(prtset);
                                }
                            }
                        } else {
                            printList.addAll(machList);
                        }
                    }
                }
            }           
            
            
            // Each merged settings entry is wrapped in a LocalPrinter and probed. Missing printers
            // are logged with both names and left out.
            for (int i = 0; i < printList.size(); i++) {
                LocalPrinter tmp = new LocalPrinter(printList.get(i));
                if (tmp.printerExists()) {
                    tmp.printerReady = true;
                    externalPrinters.add(tmp);
                    log.info("Printer found on system: " + printList.get(i).printerName + " (" + printList.get(i).cupsPrinterName + ")");
                } else {
                    log.error("Printer specified not found on system: " + printList.get(i).printerName + " (" + printList.get(i).cupsPrinterName + ")");
                }
            }
        }
    }
    
    /**
     * Non-splitrx counterpart. It takes the external printers configured in this service's
     * database and keeps only those printerExists finds, marking them ready. Missing ones are
     * logged by CUPS name and left out, so queue items that name them find no printer.
     */
    private void loadPrinterList() {
        ArrayList<PrinterSettings> printList = util.getExternalPrinters();
        externalPrinters.clear();
        for (int i = 0; i < printList.size(); i++) {
            LocalPrinter tmp = new LocalPrinter(printList.get(i));
            if (tmp.printerExists()) {
                tmp.printerReady = true;
                externalPrinters.add(tmp);
            } else {
                log.error("Printer specified not found on system:" + printList.get(i).cupsPrinterName);
            }
        }
    }

    /**
     * Starts a batch run unless one is marked running. In that case the request is recorded in
     * renotifyLabelBatch instead of being lost.
     */
    private void processBatchLabels() {
        if (runningLabelBatch == false) {
            runSortableLabelBatch();
        } else {
            renotifyLabelBatch = true;
        }
    }

    /**
     * Starts an external queue run unless one is already marked running. A skipped request is not
     * recorded; the next procQueue pass checks the queue again.
     */
    private void processExternalLabels() {
        if (runningExternalLabels == false) {
            runExternalLabelQueue();
        }
    }
    
    /**
     * Returns false as soon as an active machine with a live connection reports a non-empty queue,
     * so machines after it are not checked this pass. A machine whose isDbConnected check fails is
     * marked status 1 and put in comm timeout, so procQueue retries it later. Inactive machines
     * and machines without a connection are ignored, so with no machines, or none reachable, the
     * queue counts as empty. Outside splitrx mode the local util answers.
     */
    private boolean checkExternalQueueEmpty() {
        // use in place of isLabelQueueEmpty
        boolean retval = true;
        
        if (Main.cfg.dosisSet.getDBName().equalsIgnoreCase("splitrx")){
        
            if (dosisList != null) {
                for (Machine dosis : dosisList) {
                    if (dosis.active.equalsIgnoreCase("TRUE")) {
                        if (dosis.dosisDb != null) {
                            if (dosis.isDbConnected()) {
                                if (dosis.getMachineQueueEmpty() == false) {
                                    retval = false;
                                    break;                            
                                }
                            } else {
                                dosis.dbConnectionStatus = String.valueOf(1); // connection disconnected
                                dosis.setCommTimeout();
                                log.warn("Remote db not connected: " + dosis.machineName);
                            }
                        }
                    }
                }           
            }
        } else {
            retval = util.isLabelQueueEmpty();
        }
        return retval;
    }

    /**
     * Collects queued label items, then for each one finds its printer, loads label data by
     * labelType, renders the matching template and prints it. In splitrx mode items come from
     * every connected active machine; otherwise they come from the local queue. A printed item is
     * removed and a failed print sets status 1, both through the item's own connection. Exceptions
     * are caught per item, so one bad label does not stop the rest.
     */
    private void runExternalLabelQueue() {
        runningExternalLabels = true;
        
        if (Main.cfg.dosisSet.getDBName().equalsIgnoreCase("splitrx")){
        
            if (dosisList != null) {
                for (Machine dosis : dosisList) {
                    if (dosis.active.equalsIgnoreCase("TRUE")) {
                        if (dosis.dosisDb != null) {
                            // Relies on the status recorded by connectDb or
                            // checkExternalQueueEmpty instead of probing the connection again.
                            if (dosis.dbConnectionStatus.equals(String.valueOf(2))) { // 2 == connected
                                // Items from every connected machine go into the one buffer, so a
                                // single run covers all machines.
                                lblQueue.addAll(dosis.getMachineLabelQueue());
                            } else {
                                dosis.dbConnectionStatus = String.valueOf(1); // connection disconnected
                                dosis.setCommTimeout();
                                log.warn("Remote db not connected: " + dosis.machineName);
                            }
                        }
                    }
                }           
            }
        } else {
        
            lblQueue.addAll(util.updateLabelQueue());
        }
        
        //if new items are on the queue we should reload settings 
        if (lblQueue.size() > 0) {    
            // The format paths and the card instance setting read below come from Main.cfg, so
            // reloading here makes them reflect the latest properties.
            Main.cfg.reloadProperties();
        }
        for (int i = 0; i < lblQueue.size(); i++) {
            LabelQueueItem tmp = lblQueue.get(i);
            // Matches by exact CUPS name. Null means the printer is not in externalPrinters, and
            // the item goes to the requeue branch at the end of the loop.
            LocalPrinter extPrinter = getPrinterForLabel(tmp);
            if (extPrinter != null) {
                boolean invert = false;
                // The constant comes first, so a null printerType reads as not Cognitive.
                if ("Cognitive".equalsIgnoreCase(extPrinter.settings.printerType)) {
                    invert = true;
                }
                
                // if dbconn is null, it should be coming directly from this computer
                if (tmp.dbConn == null) {
                    tmp.dbConn = Main.db.conn;
                }
                
                // Types 1, 2, 3, 4, 6 and 7 are handled. Any other value matches no case, so the
                // item is neither printed nor updated in its queue during this run.
                switch (tmp.labelType) {
                    case 1:                        
                        PrescriptionLabelItem labelData = new PrescriptionLabelItem(tmp.dbConn);
                        // A card view id of zero or less means the label is built from the
                        // interface order, the path logged as ZERO script; otherwise it is built
                        // from the card and canister.
                        if (tmp.cardViewId <= 0) {
                            if (labelData.get(tmp.interfaceOrderViewId)) {
                                // Send order to printer
                                log.info("Sending ZERO script label to external printer: " + tmp.interfaceOrderViewId);                            
                                try {
                                    boolean allPrinted = true;
                                    // At least one label is attempted even when the data reports
                                    // none.
                                    int numLabels = labelData.getNumLabels();
                                    if (numLabels <= 0) {
                                        numLabels = 1;
                                    }

                                    // Per-card data is used if either the order requests per-card
                                    // labels or the global card instance setting is True; both are
                                    // compared without regard to case.
                                    boolean useCardInst = false;
                                    // Check if we should use multiple html format
                                    if (labelData.labelOrder.requestPerCard.equalsIgnoreCase("True")){
                                        useCardInst = true;
                                    }
                                    // Check if the card instance setting is enabled
                                    if (Main.cfg.getCardInstanceInfoSetting().equalsIgnoreCase("True")){
                                        useCardInst = true;
                                    }

                                    if (Main.cfg.getInterfaceOrderLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                        HashMap<String, Object> lblMap = labelData.getHashMap();
                                        // Values are HTML-escaped only on the image path; the
                                        // raw-format path renders the map unescaped.
                                        lblMap = CommHelper.htmlEscapeMap(lblMap);

                                        for (int j = 0; j < numLabels; j++) {

                                            // The package quantity decides whether this card
                                            // prints. With per-card data, its cardQuantity
                                            // overrides it, and a value that is not a number keeps
                                            // the package quantity. Example: three cards with
                                            // cardQuantity 0, 5 and 0 print cards 1 and 3 only.
                                            int packQty = labelData.getPackageQty();

                                            if (useCardInst) {
                                                // Replaces the map with this card's own data,
                                                // escaped again, so the previous card's values are
                                                // not carried over.
                                                lblMap = labelData.getHashMap(j + 1);
                                                lblMap = CommHelper.htmlEscapeMap(lblMap);
                                                try {
                                                    // use the card quantity from the label data when present
                                                    packQty = Integer.valueOf(lblMap.get("cardQuantity").toString());
                                                } catch (NumberFormatException ex) {
                                                }
                                            }
                                            // only print labels without a package quantity
                                            if (packQty <= 0) {
                                                // Each card is rendered with LabelInstance set to
                                                // its 1-based number.
                                                if (extPrinter.printImage(processLabelTemplate(lblMap, Main.cfg.getInterfaceOrderLabelFormatPath(), false, j + 1), false, invert) == false) {
                                                    allPrinted = false;
                                                }
                                            }

                                        }

                                        // allPrinted turns false only when a print call fails. An
                                        // order where every card was skipped for quantity is
                                        // therefore still removed from the queue.
                                        if (allPrinted) {
                                            util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                        } else {
                                            log.error("Could not send ZERO script label image to printer. Check printer.");
                                            util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                        }
                                        
                                    } else {
                                        // The raw-format path prints one label. cardInst stays 0
                                        // unless per-card data is enabled, in which case the label
                                        // data's fillPackageInstance selects the map.
                                        int cardInst = 0;
                                        if (labelData.labelOrder.requestPerCard.equalsIgnoreCase("True")){
                                            cardInst = labelData.fillPackageInstance;
                                        }
                                        if (Main.cfg.getCardInstanceInfoSetting().equalsIgnoreCase("True")){
                                            cardInst = labelData.fillPackageInstance;
                                        }
                                        if (extPrinter.printData(processLabelTemplate(labelData.getHashMap(cardInst), Main.cfg.getInterfaceOrderLabelFormatPath(), false))) {
                                            util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                        } else {
                                            log.error("Could not send ZERO script label format to printer. Check printer.");
                                            util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                        }
                                    }
                                } catch (Exception ex) {
                                    log.error("An unexpected error happened trying to print external script label: ", ex);
                                }
                            } else {
                                log.error("Unable to get prescription label data.");
                            }                            
                            
                            
                        } else {

                            // Loads data for the specific card and canister. The card instance is
                            // chosen as in the zero-script raw path, and exactly one label is
                            // printed in either format.
                            if (labelData.get(tmp.cardViewId, tmp.canisterViewId)) {        
                                               
                                log.info("Sending script label to external printer: " + tmp.cardViewId);                            
                                try {
                                    
                                    int cardInst = 0;
                                    if (labelData.labelOrder.requestPerCard.equalsIgnoreCase("True")){
                                        cardInst = labelData.fillPackageInstance;
                                    }
                                    if (Main.cfg.getCardInstanceInfoSetting().equalsIgnoreCase("True")){
                                        cardInst = labelData.fillPackageInstance;
                                    }
                                                                
                                    if (Main.cfg.getPrescriptionLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                        HashMap<String, Object> lblMap = labelData.getHashMap(cardInst);
                                        lblMap = CommHelper.htmlEscapeMap(lblMap);
                                        
                                        if (extPrinter.printImage(processLabelTemplate(lblMap, Main.cfg.getPrescriptionLabelFormatPath(), false), false, invert)) {
                                            util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                        } else {
                                            log.error("Could not send script label image to printer. Check printer.");
                                            util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                        }
                                    } else {
                                        if (extPrinter.printData(processLabelTemplate(labelData.getHashMap(cardInst), Main.cfg.getPrescriptionLabelFormatPath(), false))) {
                                            util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                        } else {
                                            log.error("Could not send script label format to printer. Check printer.");
                                            util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                        }
                                    }
                                } catch (Exception ex) {
                                    log.error("An unexpected error happened trying to print external script label: ", ex);
                                }
                            } else {
                                log.error("Unable to get prescription label data.");
                            }
                        }
                        break;
                    // Shelf (batch) labels here and replenishment labels in case 3 load the same
                    // CanisterDrugItem data with the flag true. They differ only in format path:
                    // shelf format versus canister format.
                    case 2:
                        CanisterDrugItem shelfLabelData = new CanisterDrugItem(tmp.dbConn);
                        if (shelfLabelData.getLabelData(tmp.canisterViewId, tmp.cardViewId, true)) {
                            log.info("Sending batch label to external printer: " + tmp.canisterViewId);
                            try {
                                if (Main.cfg.getShelfLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                    HashMap<String, Object> lblMap = shelfLabelData.getHashMap();
                                    lblMap = CommHelper.htmlEscapeMap(lblMap);
                                    
                                    if (extPrinter.printImage(processLabelTemplate(lblMap, Main.cfg.getShelfLabelFormatPath(), false), false, invert)) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send batch label image to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }
                                } else {
                                    if (extPrinter.printData(processLabelTemplate(shelfLabelData.getHashMap(), Main.cfg.getShelfLabelFormatPath(), false))) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send batch label format to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }
                                }
                            } catch (Exception ex) {
                                log.error("An unexpected error happened trying to print external shelf label: ", ex);
                            }
                        } else {
                            log.error("Unable to get batch label data.");
                        }
                        break;
                    case 3:
                        CanisterDrugItem canisterReplenData = new CanisterDrugItem(tmp.dbConn);
                        if (canisterReplenData.getLabelData(tmp.canisterViewId, tmp.cardViewId, true)) {
                            log.info("Sending replenishment label to external printer: " + tmp.canisterViewId);
                            try {
                                if (Main.cfg.getCanisterLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                    HashMap<String, Object> lblMap = canisterReplenData.getHashMap();
                                    lblMap = CommHelper.htmlEscapeMap(lblMap);
                                    
                                    if (extPrinter.printImage(processLabelTemplate(lblMap, Main.cfg.getCanisterLabelFormatPath(), false), false, invert)) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send replenishment label image to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }
                                } else {
                                    if (extPrinter.printData(processLabelTemplate(canisterReplenData.getHashMap(), Main.cfg.getCanisterLabelFormatPath(), false))) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send replenishment label format to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }
                                }
                            } catch (Exception ex) {
                                log.error("An unexpected error happened trying to print external replen label: ", ex);
                            }
                        } else {
                            log.error("Unable to get replenishment label data.");
                        }
                        break;
                    case 4:
                        CanisterDrugItem canisterLabelData = new CanisterDrugItem(tmp.dbConn);
                        // Canister labels load with the flag false and render with the canister
                        // format path, the same one replenishment labels use.
                        if (canisterLabelData.getLabelData(tmp.canisterViewId, tmp.cardViewId, false)) {
                            log.info("Sending canister label to external printer: " + tmp.canisterViewId);
                            try {
                                if (Main.cfg.getCanisterLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                    HashMap<String, Object> lblMap = canisterLabelData.getHashMap();
                                    lblMap = CommHelper.htmlEscapeMap(lblMap);
                                    
                                    if (extPrinter.printImage(processLabelTemplate(lblMap, Main.cfg.getCanisterLabelFormatPath(), false), false, invert)) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send canister label image to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }
                                } else {
                                    if (extPrinter.printData(processLabelTemplate(canisterLabelData.getHashMap(), Main.cfg.getCanisterLabelFormatPath(), false))) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send canister label format to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }
                                }
                            } catch (Exception ex) {
                                log.error("An unexpected error happened trying to print external canister label: ", ex);
                            }                                
                        } else {
                            log.error("Unable to get canister label data.");
                        }                        
                        break;
                    case 6:
                        // Interface order labels. numLabels starts at the reported count, at least
                        // 1, and is raised to cardNumber when that is larger, so a requested card
                        // beyond the count can still print. Example: a count of 2 and cardNumber 4
                        // gives four iterations, of which only j = 3 prints, as instance 4.
                        InterfaceOrderLabelItem interfaceLabelData = new InterfaceOrderLabelItem(tmp.dbConn);
                        if (interfaceLabelData.get(tmp.interfaceOrderViewId)) {
                            log.info("Sending interface order label to external printer: " + tmp.interfaceOrderViewId);
                            try {
                                if (Main.cfg.getInterfaceOrderLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                    boolean allPrinted = true;
                                    int numLabels = interfaceLabelData.getNumLabels();
                                    if (numLabels <= 0) {
                                        numLabels = 1;
                                    }
                                    if (tmp.cardNumber > 0) {
                                        if (tmp.cardNumber > numLabels) {
                                            numLabels = tmp.cardNumber;
                                        }
                                    }

                                    boolean useCardInst = false;
                                    // Check if we should use multiple html format
                                    if (interfaceLabelData.labelOrder.requestPerCard.equalsIgnoreCase("True")){
                                        useCardInst = true;
                                    }
                                    // Check if the card instance setting is enabled
                                    if (Main.cfg.getCardInstanceInfoSetting().equalsIgnoreCase("True")){
                                        useCardInst = true;
                                    }
                                    
                                    HashMap<String, Object> lblMap = interfaceLabelData.getHashMap();
                                    
                                    lblMap = CommHelper.htmlEscapeMap(lblMap);
                                    for (int j = 0; j < numLabels; j++) {
                                        // A positive cardNumber limits printing to that one card;
                                        // zero or less prints every card.
                                        boolean doLabel = true;

                                        if (tmp.cardNumber > 0) {
                                            if (tmp.cardNumber != j + 1) {
                                                doLabel = false;
                                            }
                                        }
                                        if (doLabel) {
                                            if (useCardInst) {
                                                lblMap = interfaceLabelData.getHashMap(j + 1);
                                                lblMap = CommHelper.htmlEscapeMap(lblMap);
                                            }
                                            if (extPrinter.printImage(processLabelTemplate(lblMap, Main.cfg.getInterfaceOrderLabelFormatPath(), false, j + 1), false, invert) == false) {
                                                allPrinted = false;
                                            }
                                        }
                                    }
                                    
                                    if (allPrinted) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send interface order label image to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }                                    
                                } else {
                                    
                                    // Raw format prints one label from the default map, whatever
                                    // the card number or card instance settings.
                                    if (extPrinter.printData(processLabelTemplate(interfaceLabelData.getHashMap(), Main.cfg.getInterfaceOrderLabelFormatPath(), false))) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send interface order label format to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }
                                }
                            } catch (Exception ex) {
                                log.error("An unexpected error happened trying to print external interface order label: ", ex);
                            }
                        } else {
                            log.error("Unable to get prescription label data.");
                        }                          
                        break;
                    case 7:
                        CanisterDrugItem returnShelfLabelData = new CanisterDrugItem(tmp.dbConn);
                        // Return-to-shelf data has its own loader and format path; otherwise it
                        // follows the same print, remove or mark-status steps.
                        if (returnShelfLabelData.getReturnToShelfLabelData(tmp.canisterViewId, tmp.cardViewId)) {
                            log.info("Sending Return to Shelf label to external printer: " + tmp.canisterViewId);
                            try {
                                if (Main.cfg.getReturnToShelfLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                    HashMap<String, Object> lblMap = returnShelfLabelData.getHashMap();
                                    lblMap = CommHelper.htmlEscapeMap(lblMap);
                                    
                                    if (extPrinter.printImage(processLabelTemplate(lblMap, Main.cfg.getReturnToShelfLabelFormatPath(), false), false, invert)) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send return to shelf label image to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }
                                } else {
                                    if (extPrinter.printData(processLabelTemplate(returnShelfLabelData.getHashMap(), Main.cfg.getReturnToShelfLabelFormatPath(), false))) {
                                        util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                    } else {
                                        log.error("Could not send return to shelf label format to printer. Check printer.");
                                        util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                    }
                                }
                            } catch (Exception ex) {
                                log.error("An unexpected error happened trying to print external return to shelf label: ", ex);
                            }
                        } else {
                            log.error("Unable to get return to shelf label data.");
                        }
                        break;
                }
            } else {
                // The item is first marked status 1 and the printer list is flagged for reload on
                // the next pass. If the item was queued more than five minutes ago, isItemCurrent
                // fails and it is then marked status 4, which the log calls cancelling.
                log.error("Printer specified in print queue item not found. Requeueing item.");
                util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                resetPrinterList = true;
                if (isItemCurrent(tmp.labelTimestamp) == false) {
                    log.error("Printer not found on expired label queue item. Cancelling print item.");
                    util.updateLabelQueueItem(tmp, 4, false, tmp.dbConn);
                }
            }
        }
        // Clearing the buffer means each run starts only from what the queue sources return, so an
        // item is retried only if its source returns it again.
        lblQueue.clear();
        runningExternalLabels = false;
    }

    /**
     * Prints the batch queue, treating every item as an interface order label. In splitrx mode
     * each connected active machine contributes its sort batch items, combined through
     * util.getMultiSortedBatchList; otherwise util.getSortedBatchList supplies the list. A failed
     * raw print and a missing printer set status 7, while a failed image print sets status 1.
     * There is no five-minute expiry here.
     */
    private void runSortableLabelBatch() {
        runningLabelBatch = true;
        ArrayList<LabelQueueItem> batchQueue = null;
        
        if (Main.cfg.dosisSet.getDBName().equalsIgnoreCase("splitrx")){
            if (dosisList != null) {
                ArrayList<SortLabelQueueItem> machBatchList = new ArrayList<>();
                for (Machine dosis : dosisList) {
                    if (dosis.active.equalsIgnoreCase("TRUE")) {
                        if (dosis.dosisDb != null) {
                            if (dosis.dbConnectionStatus.equals(String.valueOf(2))) { // 2 == connected
                                machBatchList.addAll(dosis.getMachineSortBatchList());
                            } else {
                                dosis.dbConnectionStatus = String.valueOf(1); // connection disconnected
                                dosis.setCommTimeout();
                                log.warn("Remote db not connected: " + dosis.machineName);
                            }
                        }
                    }
                }           
                if (machBatchList != null) {
                    batchQueue = util.getMultiSortedBatchList(machBatchList);
                }
            }
        } else {
            batchQueue = util.getSortedBatchList();
        }
        
        boolean commTimeoutLogged = false;
        
        // batchQueue stays null in splitrx mode when there is no machine list, and then nothing is
        // printed.
        if (batchQueue != null) {            
            //if new items are on the queue we should reload settings 
            if (batchQueue.size() > 0) {
                Main.cfg.reloadProperties();
            }

            for (int i = 0; i < batchQueue.size(); i++) {
                LabelQueueItem tmp = batchQueue.get(i);
                LocalPrinter extPrinter = getPrinterForLabel(tmp);
                if (extPrinter != null) {
                    boolean invert = false;
                    if ("Cognitive".equalsIgnoreCase(extPrinter.settings.printerType)) {
                        invert = true;
                    }

                    // if dbconn is null, it should be coming directly from this computer
                    if (tmp.dbConn == null) {
                        tmp.dbConn = Main.db.conn;
                    }

                    // Label data is read through the item's own connection, which falls back to
                    // this service's connection just above.
                    InterfaceOrderLabelItem interfaceLabelData = new InterfaceOrderLabelItem(tmp.dbConn);
                    if (interfaceLabelData.get(tmp.interfaceOrderViewId)) {

                        // Send order to printer
                        log.info("Sending interface order label to external printer: " + tmp.interfaceOrderViewId);
                        try {
                            if (Main.cfg.getInterfaceOrderLabelFormatPath().toUpperCase().endsWith("TEM")) {
                                boolean allPrinted = true;
                                int numLabels = interfaceLabelData.getNumLabels();
                                if (numLabels <= 0) {
                                    numLabels = 1;
                                }

                                boolean useCardInst = false;
                                // Check if we should use multiple html format
                                if (interfaceLabelData.labelOrder.requestPerCard.equalsIgnoreCase("True")) {
                                    useCardInst = true;
                                }
                                // Check if the card instance setting is enabled
                                if (Main.cfg.getCardInstanceInfoSetting().equalsIgnoreCase("True")) {
                                    useCardInst = true;
                                }

                                HashMap<String, Object> lblMap = interfaceLabelData.getHashMap();

                                lblMap = CommHelper.htmlEscapeMap(lblMap);
                                for (int j = 0; j < numLabels; j++) {
                                    boolean doLabel = true;

                                    // As in runExternalLabelQueue, a positive cardNumber limits
                                    // printing to that card, but numLabels is not raised to reach
                                    // it. A cardNumber above the label count prints nothing, and
                                    // the item is still removed because no print failed.
                                    if (tmp.cardNumber > 0) {
                                        if (tmp.cardNumber != j + 1) {
                                            doLabel = false;
                                        }
                                    }
                                    if (doLabel) {
                                        if (useCardInst) {
                                            lblMap = interfaceLabelData.getHashMap(j + 1);
                                            lblMap = CommHelper.htmlEscapeMap(lblMap);
                                        }
                                        if (extPrinter.printImage(processLabelTemplate(lblMap, Main.cfg.getInterfaceOrderLabelFormatPath(), false, j + 1), false, invert) == false) {
                                            allPrinted = false;
                                        }
                                    }
                                }

                                if (allPrinted) {
                                    util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                } else {
                                    log.error("Could not send interface order label image to printer. Check printer.");
                                    util.updateLabelQueueItem(tmp, 1, false, tmp.dbConn);
                                }
                            } else {

                                if (extPrinter.printData(processLabelTemplate(interfaceLabelData.getHashMap(), Main.cfg.getInterfaceOrderLabelFormatPath(), false))) {
                                    util.removeLabelQueueItem(tmp, false, tmp.dbConn);
                                } else {
                                    log.error("Could not send interface order label format to printer. Check printer.");
                                    util.updateLabelQueueItem(tmp, 7, false, tmp.dbConn);
                                }
                            }
                        } catch (Exception ex) {
                            log.error("An unexpected error happened trying to print external interface order label: ", ex);
                        }
                    } else {
                        log.error("Unable to get prescription label data.");
                    }
                } else {
                    log.error("Printer specified in print queue item not found. Requeueing item.");
                    util.updateLabelQueueItem(tmp, 7, false, tmp.dbConn);
                    resetPrinterList = true;
                }
            }
            batchQueue.clear();
        }
        // Cleared only after the whole batch, so procQueue can pair it with renotifyLabelBatch to
        // replay a request that arrived meanwhile.
        runningLabelBatch = false;
    }

    /**
     * Closes and nulls the connection of each active machine, ignoring close errors, then waits
     * 6.1 seconds. Inactive machines keep their connections. Nothing happens, not even the wait,
     * when there is no machine list.
     */
    private void closeAllConnections() {
        if (dosisList != null) {
            for (Machine dosis : dosisList) {
                if (dosis.active.equalsIgnoreCase("TRUE")) {
                    if (dosis.dosisDb != null) {
                        try {
                            dosis.dosisDb.close();
                            dosis.dosisDb = null;
                        } catch (SQLException ex) {
                            // No problem
                        }
                    }
                } 
            }
            try {
                Thread.sleep(6100);
            } catch (InterruptedException ex) {
                //no problem
            }
        }
    }

    /**
     * True while the current time is no later than queueDate plus five minutes. Example: an item
     * queued at minute 0 is current when checked at minute 4 or exactly at minute 5, and expired
     * at minute 6.
     */
    private boolean isItemCurrent(Date queueDate) {
        boolean retval = false;
        Calendar calEntered = Calendar.getInstance();
        Calendar calCurrent = Calendar.getInstance();
        calEntered.setTime(queueDate);
        calEntered.add(Calendar.MINUTE, 5);
        if (calCurrent.compareTo(calEntered) <= 0) {
            retval = true;
        }
        return retval;
    }

    /**
     * Returns the first printer whose CUPS name equals the item's, compared with case, or null if
     * none matches. The load methods deduplicate by printerName, not CUPS name, so when two
     * entries share a CUPS name only the first is returned.
     */
    public LocalPrinter getPrinterForLabel(LabelQueueItem itm) {
        LocalPrinter retval = null;
        for (int i = 0; i < externalPrinters.size(); i++) {
            if (externalPrinters.get(i).settings.cupsPrinterName.equals(itm.printer.cupsPrinterName)) {
                retval = externalPrinters.get(i);
                break;
            }
        }
        return retval;
    }

    /**
     * One poll pass, in this order. Read notifications; on a test label request, reload settings
     * and lists and print test labels; on a reload request or a pending resetPrinterList, reload
     * the lists. In splitrx mode, retry dropped machines and handle a machine reload. Then run the
     * batch queue when notified or when a replay is pending, and finally drain the external queue
     * if it is not empty. Synchronized, so passes from the scheduler and any other caller never
     * overlap.
     */
    public synchronized void procQueue() {
        try {
            log.debug("Checking notifies.");
                     
            // Fetches pending notifications once; the readNotified calls below then ask about each
            // name.
            listenLabeller.checkNotifies();
            
            if (listenLabeller.readNotified(NOTIFY_TEST_EXTERNAL_LABEL) == true) {
                log.info("Received external test label notify. Attempting to print external test label.");
                // reload all printers, since it might not have gotten into the external printer list
                Main.cfg.reloadProperties();
                if (Main.cfg.dosisSet.getDBName().equalsIgnoreCase("splitrx")) {
                    loadMachineList();
                    loadSiteServerPrinterList();
                    log.info("Site Server Printer List Loaded.");
                } else {
                    loadPrinterList();
                    log.info("Printer List Loaded.");
                }
                printExternalTestLabel();
            }
            

            // A missing printer seen during an earlier pass also triggers this reload, through
            // resetPrinterList.
            if (listenLabeller.readNotified(NOTIFY_RELOAD_EXT_PRINTER) == true || resetPrinterList == true) {
                // reload the settings from the database
                log.info("Received reload label settings notify. Reading external printer settings from database.");
                Main.cfg.reloadProperties();
                if (Main.cfg.dosisSet.getDBName().equalsIgnoreCase("splitrx")) {
                    loadMachineList();
                    loadSiteServerPrinterList();
                    log.info("Site Server Printer List Loaded.");
                } else {
                    loadPrinterList();
                    log.info("Printer List Loaded.");
                }
                resetPrinterList = false;
            }

            if (Main.cfg.dosisSet.getDBName().equalsIgnoreCase("splitrx")) {
                // reconnect dead connections, if and only if we are not in timeout.
                // recurse through all connections and try to reconnect any that are not connected and not in Timeout
                for (Machine dosis : dosisList) {
                    // Only machines recorded as status 1, out of comm timeout and active are
                    // retried, and each outcome is written back through rxUtil.
                    if (dosis.isInCommTimeout() == false) {
                        if (dosis.dbConnectionStatus.equals(String.valueOf(1))) {
                            if (dosis.active.equalsIgnoreCase("TRUE")) {
                                log.info("Attempting to reconnect database for " + dosis.machineName);
                                dosis = connectDb(dosis);
                                rxUtil.updateMachineStatus(dosis);
                            }
                        }
                    }
                }
                if (listenLabeller.readNotified(NOTIFY_RELOAD_MACHINES) == true) {
                    log.info("Received reload machine list notify. Reloading machine list.");
                    // Connections are closed, and this pass then blocks for 61 more seconds after
                    // closeAllConnections' own 6.1 before the machine and printer lists are
                    // rebuilt. No other work or poll runs during the wait.
                    closeAllConnections();
                    try {
                        Thread.sleep(61000);
                    } catch (InterruptedException ex) {
                    }
                    loadMachineList();
                    loadSiteServerPrinterList();
                }
            }
       
            if (listenLabeller.readNotified(NOTIFY_PROCESS_BATCH) == true) {
                log.info("Received Process Batch labels notify.");
                // reload the settings from the database
                Main.cfg.reloadProperties();
                processBatchLabels();
            }
            
            // Replays a batch request recorded while an earlier batch was marked running.
            if (runningLabelBatch == false && renotifyLabelBatch == true) {
                renotifyLabelBatch = false;
                log.info("Received Process Batch labels notify.");
                // reload the settings from the database
                Main.cfg.reloadProperties();
                processBatchLabels();
            }
            
            // Queued label items need to be sent to the external printers
            if (checkExternalQueueEmpty() == false) {
                log.info("External label queue items were found. Processing.");
                // reload the settings from the database
                Main.cfg.reloadProperties();
                processExternalLabels();
            }
        } catch (SQLException sqlex) {
            log.error("SQL error occurred checking notifications.", sqlex);
        } catch (Exception uex) {
            log.error("Unhandled exception occurred in procQueue", uex);
        }
    }
        
    /**
     * Points FreeMarker at the directory holding the given file, the canister label format, with
     * 2.3.23 compatibility and the default object wrapper. Every template is later looked up by
     * file name in this one directory, so all label formats resolve there.
     */
    private void setupTemplateLib(String path) {
        try {
            lblCfg = new Configuration(Configuration.VERSION_2_3_23);
            File tmpFile = new File(path);
            File tmpPath = new File(tmpFile.getParent());
            lblCfg.setDirectoryForTemplateLoading(tmpPath);
            lblCfg.setObjectWrapper(new DefaultObjectWrapperBuilder(Configuration.getVersion()).build());
        } catch (IOException iex) {
            log.error("IO Exception occurred setting up template lib", iex);
        }
    }    
    
    /**
     * Renders with LabelInstance 1; used wherever a single label is printed.
     */
    private String processLabelTemplate(HashMap<String, Object> lblMap, String formatPath, boolean haltCmd) {
        return processLabelTemplate(lblMap, formatPath, haltCmd, 1);
    }    
        
    /**
     * Renders the template named by formatPath with lblMap and returns the text, or logs and
     * returns null on any failure. Only the file name of formatPath is used; the directory comes
     * from setupTemplateLib. The caller's map is changed in place: helper objects, LabelInstance
     * and, for raw formats, haltcmd are added.
     */
    private String processLabelTemplate(HashMap<String, Object> lblMap, String formatPath, boolean haltCmd, int labelInst) {
        try {
            String retval = null;
            // Clearing the cache on every call means edits to format files take effect on the next
            // label without a restart.
            lblCfg.clearTemplateCache();
            File tmpFile = new File(formatPath);
            Template temp = lblCfg.getTemplate(tmpFile.getName());
            Writer out = new StringWriter();              
            
            // Image (TEM) templates get the smaller helper set and no haltcmd. Raw formats get
            // every helper plus haltcmd, which is END, or HALT followed by END when haltCmd is
            // true; every caller in this class passes false.
            if (formatPath.toUpperCase().endsWith("TEM")) {
                lblMap = addImgPrtHelperLibs(lblMap);
            } else {
                lblMap = addHelperLibs(lblMap);
                if (haltCmd) {
                    lblMap.put("haltcmd", "HALT\r\nEND");
                } else {
                    lblMap.put("haltcmd", "END");
                }
            }                        
            lblMap.put("LabelInstance", labelInst);
            temp.process(lblMap, out);
            retval = out.toString();
            out.close();
            return retval;
        } catch (TemplateException tex) {
            log.error("Bad Template File: " + formatPath, tex);
            return null;
        } catch (IOException iex) {
            log.error("IO Exception occurred", iex);
            return null;
        } catch (Exception uex) {
            log.error("Unhandled exception occurred", uex);
            return null;
        }    
    }

    /**
     * Adds the nine helper objects under the names templates call them by, and returns the same
     * map.
     */
    private HashMap<String, Object> addHelperLibs(HashMap<String, Object> lblMap) {
        lblMap.put("formatSig", new FormatSig());
        lblMap.put("formatName", new FormatName());
        lblMap.put("formatMultiLine", new FormatMultiLine());
        lblMap.put("formatZebraMultiLine", new FormatZebraMultiLine());
        lblMap.put("formatAdaptiveMultiLine", new FormatAdaptiveMultiLine());
        lblMap.put("leftCrop", new LeftCrop());
        lblMap.put("rightCrop", new RightCrop());
        lblMap.put("dateAdd", new DateAdd());
        lblMap.put("dateDiff", new DateDiff());

        return lblMap;
    }    

    /**
     * Same as addHelperLibs without the three multi-line formatters, leaving six helpers for image
     * templates.
     */
    private HashMap<String, Object> addImgPrtHelperLibs(HashMap<String, Object> lblMap) {
        lblMap.put("formatSig", new FormatSig());
        lblMap.put("formatName", new FormatName());
        lblMap.put("leftCrop", new LeftCrop());
        lblMap.put("rightCrop", new RightCrop());
        lblMap.put("dateAdd", new DateAdd());
        lblMap.put("dateDiff", new DateDiff());

        return lblMap;
    }    
}
