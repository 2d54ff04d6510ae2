/*
 * Converts framework exceptions and versions into the generated web-service types returned to
 * callers. The PSException overload of newExceptionType picks a name through getExceptionType,
 * attaches a stack trace only when the exception has a cause, and passes both to the
 * three-argument overload. That overload fills name and message through the two-argument one and
 * then sets the trace. newPSNextVersion copies a framework Version into the wire version type
 * field by field.
 */
package com.selsaza.psnext.webservices;

import com.selsaza.psnext.api.AccessException;
import com.selsaza.psnext.api.ConcurrencyException;
import com.selsaza.psnext.api.ExternalFailure;
import com.selsaza.psnext.api.InvalidDataException;
import com.selsaza.psnext.api.LockException;
import com.selsaza.psnext.api.PSException;
import com.selsaza.psnext.api.PermissionException;
import com.selsaza.psnext.api.UnlockedSaveException;
import com.selsaza.psnext.api.XMLFatalException;
import com.selsaza.psnext.framework.Version;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.webservices.session.SessionMaintainer;
import com.selsaza.webservices.common.ExceptionNameType;
import com.selsaza.webservices.common.SelsazaExceptionType;
import com.selsaza.webservices.common.SelsazaVersion;

public class CommonTypes
{
    /**
     * Fills only name and message; the stack trace is left unset, so callers that want one must
     * use the three-argument overload.
     */
    public static SelsazaExceptionType newExceptionType(ExceptionNameType type, String message)
    {
        SelsazaExceptionType exceptionType = new SelsazaExceptionType();
        exceptionType.setName(type);
        exceptionType.setMessage(message);
        return exceptionType;
    }

    public static SelsazaExceptionType newExceptionType(ExceptionNameType type, String message, String stackTrace)
    {
        SelsazaExceptionType exceptionType = newExceptionType(type, message);
        exceptionType.setStackTrace(stackTrace);
        return exceptionType;
    }

    public static SelsazaExceptionType newExceptionType(PSException psException)
    {
        // Stays null when the exception has no cause, so such an exception goes out with only its
        // name and message.
        String stackTrace = null;
        if (psException.getCause() != null)
        {
            stackTrace = ExtException.getStackTraceString(psException);
        }
        return newExceptionType(getExceptionType(psException), psException.getMessage(), stackTrace);
    }

    /**
     * Tests run top to bottom and the first match wins, so an exception matching several tests
     * takes the earliest name. One matching none of them becomes INTERNAL_FAILURE.
     */
    public static ExceptionNameType getExceptionType(PSException e)
    {
        if (e instanceof ExternalFailure)
        {
            return ExceptionNameType.EXTERNAL_FAILURE;
        }
        if (e instanceof ConcurrencyException)
        {
            return ExceptionNameType.CONCURRENCY;
        }
        if (e instanceof InvalidDataException || e instanceof XMLFatalException)
        {
            return ExceptionNameType.INVALID_DATA;
        }
        if (e instanceof PermissionException)
        {
            return ExceptionNameType.PERMISSION;
        }
        if (e instanceof LockException || e instanceof UnlockedSaveException)
        {
            return ExceptionNameType.LOCK;
        }
        if (e instanceof AccessException)
        {
            return ExceptionNameType.RIGHT;
        }
        
        if (e instanceof SessionMaintainer.SessionNotFound )
        {
            return ExceptionNameType.SESSION_NOT_FOUND;
        }
        return ExceptionNameType.INTERNAL_FAILURE;
    }

    public static SelsazaVersion newPSNextVersion(com.selsaza.psnext.framework.Version version)
    {
        SelsazaVersion selsazaVersion = new SelsazaVersion();
        selsazaVersion.setMajor(version.getMajor());
        // Only micro is turned into a string, e.g. micro 3 becomes "3"; major, minor and nano are
        // passed on as Version returns them.
        selsazaVersion.setMicro(String.valueOf(version.getMicro()));
        selsazaVersion.setMinor(version.getMinor());
        selsazaVersion.setNano(version.getNano());
        return selsazaVersion;
    }
}
