/* Replacement of the outside library's class, written for this project from its callers: holds the workbench window and the repository group of the product. */
package com.ibm.cic.common.ui.internal.productModel;

import com.ibm.cic.common.core.repository.RepositoryGroup;

import org.eclipse.ui.IWorkbenchWindow;

public class ProductModel {
	private final IWorkbenchWindow fWindow;
	private final RepositoryGroup fGroup;

	public ProductModel(IWorkbenchWindow window, RepositoryGroup group) {
		fWindow = window;
		fGroup = group;
	}

	public IWorkbenchWindow getWindow() {
		return fWindow;
	}

	public RepositoryGroup getRepositoryGroup() {
		return fGroup;
	}
}
