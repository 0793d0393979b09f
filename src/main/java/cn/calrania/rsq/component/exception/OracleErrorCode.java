/*
 * Maps the vendor error code of a SQLException to a fixed message naming the ORA code and an
 * exception kind, used by DefaultMvcExceptionAdvice when the database type is ORACLE.
 */
package cn.calrania.rsq.component.exception;

import java.sql.SQLException;

import org.hibernate.internal.util.JdbcExceptionHelper;

public class OracleErrorCode {

    public static String translate(SQLException ex) {
        int errorCode = JdbcExceptionHelper.extractErrorCode(ex);
        // The vendor code is the number without the ORA- prefix and leading zeros, so ORA-00054
        // arrives here as 54 and ORA-30006 as 30006.
        if (errorCode == 30006) {
            return "ORA-30006 LockTimeoutException : resource busy; acquire with WAIT timeout expired";
        }
        if (errorCode == 54) {
            return "ORA-00054 LockTimeoutException : resource busy and acquire with NOWAIT specified or timeout expired";
        }
        if (4021 == errorCode) {
            return "ORA-04021 LockTimeoutException : timeout occurred while waiting to lock object";
        }
        if (60 == errorCode) {
            return "ORA-00060 LockAcquisitionException : deadlock detected while waiting for resource";
        }
        if (4020 == errorCode) {
            return "ORA-04020 LockAcquisitionException : deadlock detected while trying to lock object";
        }
        if (1013 == errorCode) {
            return "ORA-01013 QueryTimeoutException : user requested cancel of current operation";
        }
        if (1407 == errorCode) {
            return "ORA-01407 ConstraintViolationException : cannot update column to NULL";
        }
        // Any code not listed above falls back to the driver's own message.
        return ex.getMessage();
    }
}
