/*
 * Application exception that DefaultMvcExceptionAdvice answers with HTTP 400 carrying its message.
 */
package cn.calrania.rsq.component.exception;

public class InvalidAccessException extends AppException {

    public InvalidAccessException() {
    }

    public InvalidAccessException(String message) {
        super(message);
    }
}
