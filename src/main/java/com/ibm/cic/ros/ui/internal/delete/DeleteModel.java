package com.ibm.cic.ros.ui.internal.delete;

import com.ibm.cic.ros.ui.internal.model.ContentSelectionBasedModel;

/**
 * The delete wizard's state: the versions selected for deletion.
 */
public class DeleteModel extends ContentSelectionBasedModel {

}
