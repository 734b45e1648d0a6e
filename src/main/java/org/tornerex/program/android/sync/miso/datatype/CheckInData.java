package org.tornerex.program.android.sync.miso.datatype;

/**
 * Column names and the item type under which a check-in row stores its values.
 */
public interface CheckInData {

	/**
	 * The timestamp when this check-in occurred
	 * 
	 * <P>
	 * Type: INTEGER (long)
	 * </P>
	 */
	public static final String TIMESTAMP = "data_sync1";

	/**
	 * The venue ID
	 * 
	 * <P>
	 * Type: TEXT (String)
	 * </P>
	 */
	public static final String VENUE = "data2";

	/**
	 * Same column names as the other data types; CONTENT_ITEM_TYPE tells them apart.
	 */
	public static final String DATA = "data1";

	public static final String LABEL = "data14";

	public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.checkin";

}
