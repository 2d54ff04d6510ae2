/*
 * Turns a DBInterfaceException into a serializable error whose text comes from a resource bundle.
 * The constructor copies the object description, class name and warning flag, and the private
 * readObject and writeObject move these three values in a fixed order. formatMessage chooses its
 * text from the wrapped exception's class name: a concurrency message, a connection-parameter
 * message shaped by the client session type, or the inherited message with a warning prefix and
 * the failing object's details.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.client.TrainingClientSession;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DBError extends ServletError implements Serializable {
    public static final long serialVersionUID = -8874561467277850762L;
    public static ResourceBundle bundle = ExtResourceBundle
            .forBaseName("dbinterface.DBError");

    private static Log log = Log.getLoggerFor(DBError.class);

    private String objectName;
    private String objectClassName;
    private boolean warning;

    public DBError(DBInterfaceException dbEx) {
        super(dbEx);
        // These fields may be null when the exception had no PersistentObject or describing it
        // failed, and formatMessage then adds no object details.
        objectName = dbEx.objectDescription;
        objectClassName = dbEx.objectClassName;
        warning = dbEx.isWarning();
    }

    public boolean isWarning() {
        return warning;
    }

    /**
     * Reads the boolean, class name, then object name, the same order writeObject writes them, so
     * a change to one method must be made in the other.
     */
    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException, Throwable {
        try {
            log.debug("Deserializing...");
            warning = ois.readBoolean();
            objectClassName = (String) ois.readObject();
            log.debug("Read class name: " + objectClassName);
            objectName = (String) ois.readObject();
        } catch (Exception ex) {
            IOException ioEx = new IOException(
                    "Following exception occurred in DBError.readObject:\n"
                            + ex.getMessage());
            log.error(ioEx.getMessage());
            throw ioEx;
        } catch (Throwable t) {
            ExtException extEx = ExtException.wrap(t,
                    "Throwable occurred in DBError readObject");
            log.error(extEx.buildReport());
            throw t;
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException,
            Throwable {
        try {
            log.debug("Serializing...");
            oos.writeBoolean(warning);
            oos.writeObject(objectClassName);
            oos.writeObject(objectName);
        } catch (Exception ex) {
            IOException ioEx = new IOException(
                    "Following exception occurred in DBError.writeObject:\n"
                            + ex.getMessage());
            log.error(ioEx.getMessage());
            throw ioEx;
        } catch (Throwable t) {
            ExtException extEx = ExtException.wrap(t,
                    "Throwable occurred in DBError writeObject");
            log.error(extEx.buildReport());
            throw t;
        }
    }

    @Override
    public String formatMessage() {
        String msg = "";

        if (exceptionName.equals(DBConcurrencyException.class.getName())) {
            msg = bundle.getString("The_data_that_you_re");
            // The stack trace is added only in debug mode.
            if (Util.isDebugMode()) {
                msg += "\n\n";
                msg += getStackTraceString();
            }
        } else if (exceptionName.equals(DBConnParam.ConnectionParameterException.class.getName())) {
            String tmpMsg = bundle.getString("The_PSNext_0_database_to");
            Object clientSession = Util.getClientSession();
            // A training session fills the two placeholders with the training domain text and a
            // possible cause; any other session gets an empty first argument and a
            // contact-your-administrator text.
            if (clientSession instanceof TrainingClientSession) {
                msg = MessageFormat.format(tmpMsg, bundle.getString("training_domain"),
                                           bundle.getString("Possibly_the_problem_occured"));
            } else {
                msg = MessageFormat.format(tmpMsg, "",
                                           bundle.getString("Please_contact_your_PSNext"));
            }
        } else {
            // The warning prefix is put before the inherited message, and object details go after
            // it as class name, a colon, then the object name.
            if (warning) {
                msg = bundle.getString("The_following_is_a_warning_");
            }
            msg = msg + super.formatMessage();
            if (objectName != null) {
                msg += bundle.getString("_nProblem_occurred_for_")
                        + objectClassName + ":" + objectName;
            }
        }

        return msg;
    }
}
