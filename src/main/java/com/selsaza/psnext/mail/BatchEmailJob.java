package com.selsaza.psnext.mail;

import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.framework.CustomEmail;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.servlet.ServletJob;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.servlet.ServletJobResults;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Class managing batch email processing.
 */
public class BatchEmailJob implements ServletJobDefinition.RequestParameterProcessor
{
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("mail.BatchEmailJob");
    private static Log log = Log.getLoggerFor(BatchEmailJob.class);

    /**
     * Return the name of this type.
     * 
     * @return the name of this type
     */
    @Override
    public String getTypeName()
    {
        return ServletJobDefinition.BATCHEMAIL_JOB_NAME;
    }

    /**
     * Return the type id representing this type.
     * 
     * @return the type id
     */
    @Override
    public int getTypeId()
    {
        return 3;
    }

    /**
     * Do nothing. Batch email never participate in server triggered requests
     * 
     * @param sb
     *            sandbox in which to trigger
     * @param type
     *            type of trigger to carry out
     * @param active
     *            entity corresponding to the modified object
     * @param deletedEntity
     *            the deleted entity
     * @param reqHeader
     *            database request data
     * @param sessionData
     *            session data
     */
    @Override
    public void trigger(Sandbox sb, int type, Object active, Object deletedEntity, DBReqHeader reqHeader,
            SessionData sessionData) {

    }

    /**
     * Return if the object passed in as a parameter has any triggers associated
     * with it.
     * 
     * @param object
     *            entity in question
     * @return true if the entity has triggers
     */
    @Override
    public boolean hasTriggers(Object object)
    {
        return false;
    }

    /**
     * Return if the passed in entity has a particular trigger.
     * 
     * @param type
     *            the trigger type
     * @param object
     *            entity in question
     * @return true if the entity has the specified triggers
     */
    @Override
    public boolean hasTrigger(int type, Object object)
    {
        return false;
    }

    /**
     * Return the name used for the servlet requests sent to carry out jobs.
     * 
     * @return the name used for the servlet requests sent to carry out jobs
     */
    @Override
    public String getRequestName() {
        return "batchEmailJob";
    }

    /** Lets the user edit the job parameters in a modal dialog.
     * 
     * @param sandbox the current sandbox
     * @param existingParams will be null if the promoted object is being created
     * @param readOnly false if the user can change the nature of the job, true
     * if only the time of the job may be changed.
     * @return null if the promotion is canceled, otherwise a promoted copy
     */
    @Override
    public Object editParams(Sandbox sandbox, Object existingParams, boolean readOnly)
    {
        // only allow the user to create a new job if there are batch emails
        if (!(existingParams instanceof Params)) {
            if (Util.getCurrentSandbox().getEmailSetup().getBatchList().size() < 1) {
                MessageDialog.showNotice(messages,"No_Batch_Email");
                return null;
            }
            existingParams = null;
        }
        else
            ((Params) existingParams).refreshEmails(sandbox);

        GenerateBatchEmailDlg dlg = new GenerateBatchEmailDlg(sandbox, (Params) existingParams, readOnly);

        if (!dlg.accepted) {
            dlg.show();

            if (dlg.accepted)
                return dlg.result;
        }
        return null;
    }

    /**
     * Make a copy of the parameters for the servlet job.
     * 
     * @param params
     *            parameters for the job
     * @return parameters for the job
     */
    @Override
    public Object copyParams(Object params)
    {
        if (params instanceof Params)
            return new Params((Params) params);
        return null;
    }

    /**
     * Return a plain text description of the job.
     * 
     * @param params
     *            parameters for the job
     * @return plain text description of the job
     */
    @Override
    public String displayParams(Object params)
    {
        if (params instanceof Params) {
            StringBuffer buffer = new StringBuffer();

            String liveSeparator = FieldListData.SEPARATOR;
            boolean firstName = true;

            Iterator i = ((Params) params).emails.iterator();

            while (i.hasNext()) {
                CustomEmail cEmail = (CustomEmail) i.next();

                if (!firstName) {
                    buffer.append(liveSeparator);
                    buffer.append(" ");
                }

                buffer.append(cEmail.getName());
                firstName = false;
            }

            return buffer.toString();
        }
        else
            return "";
    }

    /**
     * Validates the parameters; this job always considers them valid.
     * 
     * @param serverSb
     *            the sandbox in which processing is to be done
     * @param paramsObj
     *            the request parameters
     * @return true if the job is considered to be valid
     */
    @Override
    public boolean validate(Sandbox serverSb, Object paramsObj) {
        return true;
    }

    /**
     * Called once a promoted object is successfully promoted; returns the
     * promoted object unchanged.
     * 
     * @param paramsObj original promoted object
     * @param promoted the promoted object
     * @return the promoted object
     */
    @Override
    public Object updateParams(Object paramsObj, Object promoted) {
        return promoted;
    }

    /**
     * Write the parameters specified in the <code>Object</code> parameter onto
     * the <code>ObjectOutputStream</code> so they may be transmitted and
     * received elsewhere.
     * 
     * @param output
     *            a <code>ObjectOutputStream</code> value
     * @param params
     *            an <code>Object</code> value
     * @exception IOException
     *                if an error occurs
     */
    @Override
    public void writeParams(ObjectOutputStream output, Object params) throws IOException {
        output.writeObject(params);
    }

    /**
     * This accepts the results from processRequest
     * and sets the values in the results structure
     */
    @Override
    public void interpretResults(ObjectInputStream input, Object paramsObj, ServletJobResults results)
    {
        Object obj = null;

        try {
            obj = input.readObject();
            if (obj != null) {
                if (obj.equals("basicSuccess")) {
                    results.status = 1;
                    results.plainTextResults = (String) input.readObject();
                }
                else if (obj.equals("basicFailure")) {
                    //if the job did not succeed , show an error message as the reason why.
                    obj = input.readObject();
                    if (obj instanceof Throwable)
                        obj = ErrorProcessing.describeError((Throwable) obj);
                    else if (obj instanceof ServletError) {
                        if (((ServletError) obj).getExceptionName().indexOf("LoadInterruptedException") != -1)
                            obj = "Interrupted when restarted or deactivated.";
                        else
                            obj = obj.toString() + "\n" + ((ServletError) obj).formatMessage();
                    }
                    results.plainTextResults = MessageFormat.format(messages.getString("Job_failed_0_"), new Object[]{obj});
                    results.status = 2;
                }
                else { 
                    //if it is neither success nor failure, its unknown so it is regarded as a failure
                    results.plainTextResults = MessageFormat.format(messages.getString("Unknown_Status_regarded_as"), new Object[]{obj});
                    results.status = 2;
                }
            }

            input.close();
        }
        catch (Throwable t) {
            results.plainTextResults = MessageFormat.format(messages.getString("Errors_processing_status_"), new Object[]{obj});
            results.status = 2;
        }
    }

    /**
     * Process a job request in the servlet.
     * 
     * @param input
     *            stream from which to read data (e.g. parameters)
     * @param output
     *            stream to which to write (e.g. status)
     * @param sessionData
     *            information about the current environment
     * @param servletJob
     *            information about the job
     */
    public static void processRequest(ObjectInputStream input, ObjectOutputStream output, SessionData sessionData,
            ServletJob servletJob) throws ExtException {
        log.debug("In BatchEmailJob.doBatchEmailJobReq()");

        Database db = null;
        String err = null;

        try {
            //we read the database request from the stream
            DBReqHeader dbReqHeader = (DBReqHeader) input.readObject();

            Object obj = input.readObject();
            Params params = (Params) obj;

            input.close();

            db = new Database(dbReqHeader.getConnParam(), dbReqHeader.getMetaData(), dbReqHeader.getTimeout());

            Sandbox serverSandbox = DomainConfig.getServerSandboxCopy(db, dbReqHeader, sessionData);

            //if loading the basic users failed, the job fails with that message
            if (!serverSandbox.loadBasicUsers(serverSandbox.getCurrentUser(), (String) null))
                throw new Exception(messages.getString("LoadBasicUsers_failed"));
            
            if (params != null) {
                //load the server data if a resource type batch email is included,
                //then send the emails
                if (params.hasServerBatch(serverSandbox))
                    serverSandbox.loadServerData(db);

                err= processBatchEmailJob(serverSandbox, params);
            }
            else {
                //load the server data if batch type 6 is enabled
                if(serverSandbox.getEmailSetup().hasEnabledBatchTypes(6))
                    serverSandbox.loadServerData(db);

             err=  MailServerProcessor.processCustomBatchEmail(serverSandbox);
            }
        }
        catch (Throwable t) {
            throw ExtException.wrap(t, messages.getString("Failed_during_"));
        }
        finally {
            if (db != null)
                db.close2();
        }

        try {
            output.writeObject("basicSuccess");
            output.writeObject(err);
            output.flush();
        }
        catch (Throwable t) {
            ExtException failure = ExtException.wrap(t,messages.getString("Failed_while_sending_"));

            log.error(failure.buildReport());
        }
    }

    /**
     * Contact the appropriate database and initiate the batch email.
     * 
     * @param sandbox
     *            session data to satisfy database call, as well as other
     *            contextual information
     * @param params
     *            represents the emails to initiate
     * @return the collected error messages, empty if none
     */
    public static String processBatchEmailJob(Sandbox sandbox, Params params) throws ExtException {
        log.debug("In BatchEmailJob.processBatchEmailJob()");
        String err = "";
        EmailSetupObject myEos = sandbox.getEmailSetup();
        Mail mail = new Mail();
        String isSuc = mail.sendWithSetup(myEos);

        if (isSuc.length() > 0)
            return isSuc;

        params.refreshEmails(sandbox);
        List lsEmail = new ArrayList();

        Iterator i = params.getEmails().listIterator();
        while (i.hasNext()) {
            CustomEmail email = (CustomEmail) i.next();
            //find the CustomEmail setup in this domain
            CustomEmail custEmail = myEos.findBatchEmail(email.getName());
            lsEmail.clear();
            lsEmail.add(custEmail);

            //only enabled emails are processed, each type by its own processor
            if (custEmail == null||!custEmail.isActive())
                continue;
            if (custEmail.getType() == 1)
                err+=MailServerProcessor.processProjectBatchEmail(sandbox, mail,lsEmail);
            else if (custEmail.getType() == 6)
                err +=MailServerProcessor.processResourceBatchEmail(sandbox, mail,lsEmail);
            else if(custEmail.getType() == 26)
                err += MailServerProcessor.processAsgnSumBatchEmail(sandbox,mail,lsEmail);
            else if (custEmail.getType() == 27)
                err+=MailServerProcessor.processIssueSumBatchEmail(sandbox,mail,lsEmail);
        }

        return err;
    }

    /**
     * Encapsulates parameters for batch email servlet job.
     */
    public static class Params implements Externalizable, ItemReferencer
    {
        public static final long serialVersionUID = -586074357744441674L;
        /**
         * Vector of <code>CustomEmail</code>s stored together in the servlet
         * object.
         */
        public Vector emails;

        /**
         * Create a new object.
         */
        public Params() {
        }

        /**
         * Copy constructor.
         */
        public Params(Params params)
        {
            if (params == null || params.emails == null)
                emails = new Vector();
            else
                emails = new Vector(params.emails);
        }

        /**
         * Make sure the Emails' setups are all current.
         */
        public boolean refreshEmails(Sandbox sandbox)
        {
            boolean refreshed = true;

            ListIterator iter = emails.listIterator();

            while (iter.hasNext()) {
                CustomEmail email = (CustomEmail) iter.next();
                CustomEmail currentCustomEmail = sandbox.getEmailSetup().findBatchEmail(email.getName());

                if (currentCustomEmail != null && currentCustomEmail.isActive())
                    currentCustomEmail.resolveFields(sandbox);
                else {
                    iter.remove();
                }
            }
            return refreshed;
        }

        /**
         * Returns true if any of the emails references the given item.
         */
        @Override
        public boolean referencesItem(Object object)
        {
            ListIterator iter = emails.listIterator();

            while (iter.hasNext()) {
                CustomEmail email = (CustomEmail) iter.next();

                if (email.referencesItem(object))
                    return true;
            }
            return false;
        }

        /**
         * Return true if the params contain a batch email that is of server
         * type.
         * 
         * @return true if the params contain a batch email that is of server
         *         type
         */
        public boolean hasServerBatch(Sandbox sb)
        {
            ListIterator iter = emails.listIterator();

            while (iter.hasNext()) {
                CustomEmail email = (CustomEmail) iter.next();
                if (email!=null&&email.getType() ==6)
                    return true;
            }
            return false;
        }

        public List getEmails()
        {
            return emails;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException
        {
            final int version = 1;
            out.writeInt(version);
            out.writeObject(emails);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
        {
            int version = in.readInt();
            emails = (Vector) in.readObject();
        }
    }

}
