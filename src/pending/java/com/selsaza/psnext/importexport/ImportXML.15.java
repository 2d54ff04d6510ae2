package com.selsaza.psnext.importexport;
import com.selsaza.psnext.fieldengine.DatedDoubleSlot;
import com.selsaza.psnext.fieldengine.FieldCostData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import org.w3c.dom.Node;

// This file holds the section of the ImportXML class that loads standard rates and costs
// from XML rate and cost entries, and the routine that records a message in the import log.
// It uses this member, declared in another section of the class:
//   private long parseDateMillis(String s)
public class ImportXML implements WorkerThreadManager.Worker{

    public static ResourceBundle messages = ExtResourceBundle.forBaseName("importexport.ImportXML");
    private TimeScale secondaryTimeScale = TimeScale.hour;
    private Sandbox sandbox;
    public LinkedNodeList items = new LinkedNodeList();
    private int errorCount2 = 0;
    private int dataValueCount = 0;
    private int extendedAttributeCount = 0;
    private boolean ignoreErrors = false;
    private boolean allowDefaults = true;
    private boolean criticalPathDeferred = false;
    private StringBuffer logBuffer = new StringBuffer(256);

    /**
     * Reads the Rate children of a Rates element into dated slots in list (standard rate) and
     * otRateList (overtime rate). It returns the number of Rate entries kept, which only counts
     * entries whose end is after their start.
     */
    private int loadRates(Node node, SlotLinkedList list, SlotLinkedList otRateList, boolean isResourcePool, double hrsPerDay) {
        double normalRate = 0.0;
        double otRate = 0.0;
        double prevRate = 0.0;
        double prevOTRate = 0.0;

        long fromDate = 28800000;
        long toDate = 4102387200000L;
        long startDate = 0L;
        long startDateOT = 0L;

        FieldCostData cost = null;
        LinkedNodeList rates = new LinkedNodeList();

        int totalCount = 0;

        if (node.getNodeType() == 1) {
            if (node.getNodeName().equalsIgnoreCase("Rates")) {
                for (Node thisnode = node.getFirstChild(); thisnode != null; thisnode = thisnode.getNextSibling()) {
                    if (thisnode.getNodeType() == 1 && thisnode.getNodeName().equals("Rate")) {
                        // fromDate, toDate, normalRate and otRate are not reset between Rate
                        // entries, so a Rate without one of these children reuses the value from
                        // the previous entry, or the initial value for the first entry.
                        for (Node kiddo = thisnode.getFirstChild(); kiddo != null; kiddo = kiddo.getNextSibling()) {
                            if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("RatesFrom")) {
                                fromDate = parseDateMillis(kiddo.getFirstChild().getNodeValue());
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("RatesTo")) {
                                // Adding 1000 ms pushes the end one second past the parsed date. A
                                // Rate whose RatesTo equals its RatesFrom therefore still passes
                                // the toDate > fromDate check.
                                toDate = parseDateMillis(kiddo.getFirstChild().getNodeValue()) + 1000;
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("StandardRate")) {
                                cost = new FieldCostData(sandbox);
                                cost.parseValue(kiddo.getFirstChild().getNodeValue(), StaticContainer.getCurrentContainer().altCostFormat);
                                normalRate = cost.getValue();
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("StandardRateFormat")) {
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("CostPerUse")) {
                                cost = new FieldCostData(sandbox);
                                cost.parseValue(kiddo.getFirstChild().getNodeValue(), StaticContainer.getCurrentContainer().costFormat);
                                // The overtime rate comes from CostPerUse and is parsed with
                                // costFormat, not altCostFormat. Unlike the standard rate, it is
                                // stored without dividing by a time scale.
                                otRate = cost.getValue();
                            }
                        }
                        // Entries with an end at or before their start are dropped and not
                        // counted.
                        if (toDate > fromDate) {
                            XML.XMLRateItem r = new XML.XMLRateItem(fromDate, toDate, normalRate, otRate);
                            rates.add(r);
                            totalCount++;
                        }
                    }
                }
            }
        }
        XML.XMLRateItem realBigRate = null;

        // A single entry yields one slot that starts at 0, whatever its RatesFrom was.
        if (rates.size() == 1) {
            realBigRate = (XML.XMLRateItem) rates.get(0);
            long nowDate = 0L;
            double rate = realBigRate.rate;
            if (isResourcePool) {
                // Pool rates are divided by hrsPerDay, other rates by the sandbox hour scale
                // factor. For example, 80 with hrsPerDay 8 gives 10.
                rate /= hrsPerDay;
            } else {
                rate /= sandbox.getScaleFactor(TimeScale.hour);
            }

            list.addSlot(new DatedDoubleSlot(nowDate, realBigRate.endDate, rate));
            otRateList.addSlot(new DatedDoubleSlot(nowDate, realBigRate.endDate, realBigRate.overtimeRate));
        } else {
            for (int i = 0; i < rates.size(); i++) {
                XML.XMLRateItem item = (XML.XMLRateItem) rates.get(i);
                realBigRate = item;
                normalRate = item.rate;
                otRate = item.overtimeRate;
                long startTime = item.startDate;
                // The first slot always starts at 0, so the earliest entry's rate covers all time
                // before it.
                if (i == 0) {
                    prevRate = normalRate;
                    prevOTRate = otRate;
                    startDate = 0L;
                    startDateOT = 0L;
                } else {
                    // Consecutive entries with the same rate merge into one slot. A slot is closed
                    // at the start of the first entry whose rate differs, so gaps between entries
                    // are filled by the earlier rate.
                    if (normalRate != prevRate) {
                        double rate = prevRate;
                        if (isResourcePool) {
                            rate /= hrsPerDay;
                        } else {
                            rate /= sandbox.getScaleFactor(TimeScale.hour);
                        }
                        list.addSlot(new DatedDoubleSlot(startDate, startTime, rate));
                        startDate = startTime;
                        prevRate = normalRate;
                    }
                    if (otRate != prevOTRate) {
                        // Overtime slots change independently of standard slots and may split at
                        // different dates.
                        otRateList.addSlot(new DatedDoubleSlot(startDateOT, startTime, prevOTRate));
                        startDateOT = startTime;
                        prevOTRate = otRate;
                    }
                }
            }
            // The last slot uses the final entry's rate and runs to that entry's end date.
            double rate = realBigRate.rate;
            if (isResourcePool) {
                rate /= hrsPerDay;
            } else {
                rate /= sandbox.getScaleFactor(TimeScale.hour);
            }
            list.addSlot(new DatedDoubleSlot(startDate, realBigRate.endDate, rate));
            otRateList.addSlot(new DatedDoubleSlot(startDateOT, realBigRate.endDate, prevOTRate));
        }
        return totalCount;
    }

    /**
     * Same scheme as loadRates for Cost children of a Costs element, with a single standard cost
     * list. Every cost is divided by the hour scale factor; there is no resource-pool case.
     */
    private int loadCosts(Node node, SlotLinkedList list) {
        double normalRate = 0.0;
        double prevRate = 0.0;

        long fromDate = 28800000;
        long toDate = 4102387200000L;
        long startDate = 0L;

        FieldCostData cost = null;
        LinkedNodeList rates = new LinkedNodeList();

        int totalCount = 0;

        if (node.getNodeType() == 1) {
            if (node.getNodeName().equalsIgnoreCase("Costs")) {
                for (Node thisnode = node.getFirstChild(); thisnode != null; thisnode = thisnode.getNextSibling()) {
                    if (thisnode.getNodeType() == 1 && thisnode.getNodeName().equals("Cost")) {
                        for (Node kiddo = thisnode.getFirstChild(); kiddo != null; kiddo = kiddo.getNextSibling()) {
                            if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("CostFrom")) {
                                fromDate = parseDateMillis(kiddo.getFirstChild().getNodeValue());
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("CostTo")) {
                                // As in loadRates, the one-second extension keeps a same-date
                                // CostTo/CostFrom pair from being dropped.
                                toDate = parseDateMillis(kiddo.getFirstChild().getNodeValue()) + 1000;
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("StandardCost")) {
                                cost = new FieldCostData(sandbox);
                                cost.parseValue(kiddo.getFirstChild().getNodeValue(), StaticContainer.getCurrentContainer().altCostFormat);
                                normalRate = cost.getValue();
                            } else if (kiddo.getNodeType() == 1 && kiddo.getNodeName().equals("CostFormat")) {
                            }
                        }
                        if (toDate > fromDate) {
                            XML.XMLRateItem r = new XML.XMLRateItem(fromDate, toDate, normalRate, 0.0);
                            rates.add(r);
                            totalCount++;
                        }
                    }
                }
            }
        }
        XML.XMLRateItem realBigRate = null;

        if (rates.size() == 1) {
            realBigRate = (XML.XMLRateItem) rates.get(0);
            long nowDate = 0L;
            double rate = realBigRate.rate;
            rate /= sandbox.getScaleFactor(TimeScale.hour);

            list.addSlot(new DatedDoubleSlot(nowDate, realBigRate.endDate, rate));
        } else {
            for (int i = 0; i < rates.size(); i++) {
                XML.XMLRateItem item = (XML.XMLRateItem) rates.get(i);
                realBigRate = item;
                normalRate = item.rate;
                long startTime = item.startDate;
                // The first slot starts at 0, and equal consecutive costs merge into one slot.
                if (i == 0) {
                    prevRate = normalRate;
                    startDate = 0L;
                } else {
                    if (normalRate != prevRate) {
                        double rate = prevRate;
                        rate /= sandbox.getScaleFactor(TimeScale.hour);
                        list.addSlot(new DatedDoubleSlot(startDate, startTime, rate));
                        startDate = startTime;
                        prevRate = normalRate;
                    }
                }
            }
            double rate = realBigRate.rate;
            rate /= sandbox.getScaleFactor(TimeScale.hour);
            list.addSlot(new DatedDoubleSlot(startDate, realBigRate.endDate, rate));
        }
        return totalCount;
    }

    /**
     * Records a message, then may ask the user whether to continue. Logging and prompting are
     * independent: a message can be prompted without being logged when allowDefaults is false.
     */
    private void reportError(String message) {
        if (allowDefaults) {
            // dataValueCount counts every message logged while allowDefaults is set.
            // extendedAttributeCount counts only those left out of the buffer once it reached
            // 100000 characters.
            this.dataValueCount++;
            // Once the log is large, further messages are only counted
            if (logBuffer.length() < 100000) {
                logBuffer.append(message);
                logBuffer.append('\n');
            } else {
                this.extendedAttributeCount++;
            }
        }
        // The dialog appears only in interactive mode with ignoreErrors set and
        // criticalPathDeferred clear. Choosing Cancel throws UserCancelException, which ends the
        // current import step. Choosing OK or closing the dialog continues.
        if ((Util.isInteractive() && this.ignoreErrors && (!this.criticalPathDeferred) && (JOptionPane.showOptionDialog(null, message,
                messages.getString("PSNext_Import_Error"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
                null, null, null) == JOptionPane.CANCEL_OPTION))) {
            throw new UserCancelException("");
        }
    }

}
