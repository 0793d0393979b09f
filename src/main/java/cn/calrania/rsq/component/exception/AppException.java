/*
 * Unchecked application error, with or without a message.
 */
package cn.calrania.rsq.component.exception;

public class AppException extends RuntimeException {

    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}
