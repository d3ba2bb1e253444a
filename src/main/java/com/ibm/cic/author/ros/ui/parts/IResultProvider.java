package com.ibm.cic.author.ros.ui.parts;

/**
 * Tells SelectionSummaryTree the outcome of an operation for each element.
 */
public interface IResultProvider {

	/** The element was not part of the operation. */
	public static final byte RESULT_NONE = 0;
	/**
	 * Compared by equality only; any other value shows the plain model image, as RESULT_NONE does.
	 */
	public static final byte RESULT_FAILED = 1;
	public static final byte RESULT_SUCCEEDED = 2;

	/**
	 * Returns RESULT_NONE, RESULT_FAILED or RESULT_SUCCEEDED.
	 */
	public byte getResult(Object element);

}
