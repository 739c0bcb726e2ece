/*
 * Holds the protocol's string codes: a field separator, S000 and E000 results, F-prefixed request
 * codes including heartbeat and interrupt, and ADD/UPD/DEL values for the operType key.
 */
package cn.net.dorrifen.transport;

/**
 * Abstract and holding only static constants, so it is only read, never instantiated.
 */
public abstract class TransferConstant {
	public static final String SEPARATOR = "<::>";


	public static final String SUCCESS = "S000";

	public static final String ERROR = "E000";

	public static final String ASK_ICLS = "F001";

	public static final String ASK_BATCH_NO = "F002";

	public static final String ADD_BATCH = "F003";

	public static final String UPD_BATCH = "F004";

	public static final String DEL_BATCH = "F005";

	public static final String QUY_BATCH = "F006";
	public static final String QUY_B_IMG = "F007";
	public static final String UPLOAD_FILE = "F008";

	public static final String QUY_IMAGE = "F010";


	public static final String ZIP_IMG = "ZIP_IMG";

	public static final String OPERTYPE = "operType";

	public static final String ADD_IMG = "ADD";

	public static final String UPD_IMG = "UPD";

	public static final String DEL_IMG = "DEL";
	
	public static final String CONNECT_INTERRUPT = "F999";
	
	public static final String NO_ENCRYPTION = "000000";
	
	public static final String HEARTBEAT = "F000";
}
