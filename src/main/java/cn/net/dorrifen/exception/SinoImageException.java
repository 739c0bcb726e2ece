/*
 * Unchecked exception that carries a code next to the usual message and cause; buildMessage joins
 * the code, the text Messages resolves for it, and the raw message into one bracketed string.
 */
package cn.net.dorrifen.exception;

/**
 * 自定义异常
 */
public class SinoImageException extends RuntimeException {

    /** <code>serialVersionUID</code> */
    private static final long serialVersionUID = -7136831342227925120L;

    private String expCode;

    public SinoImageException(String code) {
        expCode = code;
    }

    public SinoImageException(String code, Throwable t) {
        super(t);
        expCode = code;
    }

    public SinoImageException(String code, String message) {
        super(message);
        expCode = code;
    }

    public SinoImageException(String code, String message, Throwable t) {
        super(message, t);
        expCode = code;
    }

    public String getExpcode() {
        return expCode;
    }

    /**
     * Example: code SINO-20002 with message m gives "[SINO-20002][<bundle text>][m]"; an unknown
     * code shows as !SINO-20002!, and the code-only constructor leaves the message null, printed
     * as null.
     */
    public String buildMessage() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[").append(expCode).append("][")
                .append(Messages.getString(expCode)).append("][");
        String message = super.getMessage();
        buffer.append(message).append("]");

        return buffer.toString();
    }
}
