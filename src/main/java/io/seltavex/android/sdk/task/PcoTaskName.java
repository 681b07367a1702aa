/*
 * Maps task name strings to TaskId values; the string constants equal the enum names.
 */
package io.seltavex.android.sdk.task;

public class PcoTaskName {
    public static final String ACTIVATE_CORE = "ACTIVATE_CORE";
	public static final String USER_LOGIN = "USER_LOGIN";
	public static final String CENTRAL_PROVIDER = "CENTRAL_PROVIDER";

	public static enum TaskId {
		INVALID,
		ACTIVATE_CORE,
		USER_LOGIN,
		CENTRAL_PROVIDER
	};

	public static TaskId getTaskId(String name) {
		TaskId value = TaskId.INVALID;
		// valueOf throws on a null or unknown name, and either case returns INVALID.
		try {
			value = TaskId.valueOf(name);
		} catch (Exception e) {
		}
		return value;
	}
}
