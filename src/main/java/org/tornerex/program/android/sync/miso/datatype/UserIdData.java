/*
 * Maps a user ID's value and label onto generic data columns, with its item-type string.
 */
package org.tornerex.program.android.sync.miso.datatype;

public interface UserIdData {

	public static final String DATA = "data1";

	public static final String LABEL = "data14";

	public static final String CONTENT_ITEM_TYPE = "org.tornerex.program.android.sync.data.userId";

}
